/*
 * Labels each event with a session id, and starts a new session when the gap since the previous
 * event is larger than the timeout. The timestamp, session id and counter live on the function
 * instance, and initializeResult resets them for each result. Events for a result must therefore
 * arrive in ascending time order, which is why the function is not associative. In sequential mode
 * one UUID is kept and a counter suffix marks each new session; otherwise each new session gets a
 * fresh UUID.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregatorFunction;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class SessionizeFunction extends AggregatorFunction {
	// logic to compute this aggregation function
	public static final String F_SESSIONIZE = "sessionize";
	public static final String SP_TIMEOUT = "timeout";
	public static final String DEFAULT_TIMESTAMP_FIELD = "timestamp_tdt";

	private boolean sequentialSessions = false;
	private int sessionCounter = 0;
	private String sessionId;
	private long sessionTimeout = 300000; // 5min
	private long lastEventTimestamp = -1;

	public static final String SP_SEQUENTIAL = "sequential";

	public SessionizeFunction(FunctionSpec spec, AggregationContext context) {
		super(spec, context);
		associative = false; // order of processing is important
		// The timeout is compared with millisecond differences between event times, so the
		// parameter is in milliseconds.
		sessionTimeout = getNumericParam(SP_TIMEOUT, 300000).longValue();
		sequentialSessions = getBooleanParam(SP_SEQUENTIAL, false);
	}

	@Override
	public void initializeResult(String key, Map<String, Object> currentTuple, Aggregatable result) {
		super.initializeResult(key, currentTuple, result);
		lastEventTimestamp = -1;
		sessionCounter = 0;
		sessionId = null;
	}

	@Override
	public boolean processEvent(String key, Aggregatable result, Aggregatable event) {
		// identify the event date field
		Object tstamp = getFirstFieldValue(event, result, sourceFields.get(0), fromEvent);
		if (tstamp == null) {
			LOG.warn("Missing timestamp, using NOW");
			tstamp = new Date();
		}
		long time;
		// Only Long and Date are read as times; any other type, such as an Integer or a String,
		// falls back to the current clock.
		if (tstamp instanceof Long) {
			time = (Long) tstamp;
		} else if (tstamp instanceof Date) {
			time = ((Date) tstamp).getTime();
		} else {
			LOG.warn("Unrecognized timestamp type " + tstamp.getClass().getName() + ", value " + tstamp);
			time = System.currentTimeMillis();
		}
		// see if session has expired
		if (lastEventTimestamp == -1) {
			// The first event after a reset has a gap of zero, so it always stays in the freshly
			// created session.
			lastEventTimestamp = time;
		}
		if (sessionId == null) {
			sessionId = UUID.randomUUID().toString();
			sessionCounter = 0;
		}
		// A skipped event gets no session field and leaves lastEventTimestamp unchanged.
		if (time < lastEventTimestamp) {
			LOG.error("Invalid timestamp ordering - timestamp values MUST be in ascending order! Skipping this event.");
			return true;
		}
		String currentSession = sessionCounter > 0 ? sessionId + "_" + sessionCounter : sessionId;
		// Take a timeout of 300000 with the last event at 1000 and this one at 400000: the gap of
		// 399000 exceeds it, so in sequential mode the counter goes to 1 and the label becomes
		// id_1. A gap exactly equal to the timeout stays in the current session.
		if ((time - lastEventTimestamp) > sessionTimeout) {
			if (sequentialSessions) {
				currentSession = sessionId + "_" + (++sessionCounter);
			} else {
				sessionId = UUID.randomUUID().toString();
				currentSession = sessionId;
			}
		}
		setField(event, result, targetField, currentSession);
		// The timeout measures the gap to the previous event, not the time since the session
		// started, so a steady stream of events can keep one session open indefinitely.
		lastEventTimestamp = time;
		return true;
	}

	@Override
	public void finishResult(String key, Aggregatable result) {

	}

}
