package com.ixsadex.apollo.common.util;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Reads dates as Joda DateTimes: Dates, DateTimes, epoch milliseconds and ISO-8601 strings (as Solr
 * writes its *_tdt fields, e.g. "2016-05-01T10:00:00Z"). Strings without a zone are read in UTC, or
 * in the JVM's zone for an instance made with localTimeZone true.
 */
public class DateUtils {

  private static final DateUtils DEFAULT = new DateUtils(false);

  private final DateTimeZone zone;
  private final DateTimeFormatter parser;

  public DateUtils(boolean localTimeZone) {
    zone = localTimeZone ? DateTimeZone.getDefault() : DateTimeZone.UTC;
    parser = ISODateTimeFormat.dateTimeParser().withZone(zone);
  }

  /** The shared UTC instance. */
  public static DateUtils getDefault() {
    return DEFAULT;
  }

  public DateTime parse(Object value) throws ParseException {
    if (value instanceof ReadableInstant) {
      return new DateTime(((ReadableInstant) value).getMillis(), zone);
    }
    if (value instanceof Date) {
      return new DateTime(((Date) value).getTime(), zone);
    }
    if (value instanceof Number) {
      return new DateTime(((Number) value).longValue(), zone);
    }
    if (value == null) {
      throw new ParseException("No date", 0);
    }
    String s = value.toString().trim();
    try {
      return parser.parseDateTime(s);
    } catch (IllegalArgumentException e) {
      throw new ParseException("Not an ISO-8601 date: '" + s + "' (" + e.getMessage() + ")", 0);
    }
  }
}
