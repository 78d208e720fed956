/*
 * Wraps a Codahale Timer and also keeps a few examples of slow operations. time(sample) returns a
 * SamplingContext. When that context is stopped or closed, the elapsed nanoseconds go to the
 * timer. If they exceed the cached 99th percentile, the sample is passed through sampleTransformer
 * and stored in a five-entry CircularQueue that drops its oldest entry. getMetrics exposes the
 * timer and a gauge listing the stored examples, and the percentile is refreshed at most once a
 * minute.
 */
package com.ixsadex.apollo.service.metrics;

import com.codahale.metrics.Clock;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metered;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Sampling;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ForwardingQueue;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SampleSavingTimer<T> implements MetricSet, Metered, Sampling {

  protected final Timer timer;
  protected final Function<T, ?> sampleTransformer;
  protected final Clock clock = Clock.defaultClock();
  /**
   * Holds at most five transformed slow samples; a null from the transformer is not stored.
   */
  protected final SlowSamples<Object> samples = new SlowSamples<Object>(5);

  /**
   * Starting at 0 makes the first get99thPercentile call refresh from the snapshot.
   */
  private long lastPercentileCheck = 0l;
  private double lastPercentile = 0l;
  private final long updateInterval = TimeUnit.MINUTES.toMillis(1); // update the 99th percentile once/minute

  public SampleSavingTimer() {
    this(new Timer(), Functions.<T>identity());
  }

  public SampleSavingTimer(Timer t) {
    this(t, Functions.<T>identity());
  }

  public SampleSavingTimer(Function<T, ?> sampleTransformer) {
    this(new Timer(), sampleTransformer);
  }

  public SampleSavingTimer(Timer delegateTimer, final Function<T, ?> sampleTransformer) {
    this.sampleTransformer = sampleTransformer;
    this.timer = delegateTimer;
  }

  public void update(long duration, TimeUnit unit) {
    timer.update(duration, unit);
  }

  @SuppressWarnings("unchecked")
  public T time(Callable<T> event) throws Exception {
    return (T) timer.time((Callable<Object>) event);
  }

  public Timer.Context time() {
    return this.timer.time();
  }

  public long getCount() {
    return this.timer.getCount();
  }

  public double getFifteenMinuteRate() {
    return this.timer.getFifteenMinuteRate();
  }

  public double getFiveMinuteRate() {
    return this.timer.getFiveMinuteRate();
  }

  public double getMeanRate() {
    return this.timer.getMeanRate();
  }

  public double getOneMinuteRate() {
    return this.timer.getOneMinuteRate();
  }

  public Snapshot getSnapshot() {
    return this.timer.getSnapshot();
  }

  public SamplingContext<T> time(T sample) {
    return new SamplingContext<T>(sample, this, this.clock);
  }

  /**
   * Transforms the sample and records it in the slow samples buffer
   *
   * @param o the item we're saving
   */
  public void registerSlowSample(T o) {
    Object sample = sampleTransformer.apply(o);
    this.samples.add(sample);
  }

  @Override
  public Map<String, Metric> getMetrics() {
    Map<String, Metric> m = new HashMap<String, Metric>();
    m.put("timer", this.timer);
    m.put("slow", this.samples.getMetricSet());
    return m;
  }

  private void updatePercentileIfNecessary() {
    long now = System.currentTimeMillis();
    // Refreshes only after more than a minute since the last check; e.g. with a check at t=0, a
    // call at t=30s returns the cached value.
    if (this.updateInterval + this.lastPercentileCheck < now) {
      this.lastPercentileCheck = now;
      this.lastPercentile = this.getSnapshot().get99thPercentile();
    }
  }

  public double get99thPercentile() {
    updatePercentileIfNecessary();
    return this.lastPercentile;
  }

  public static class SamplingContext<T> implements Closeable {

    private final SampleSavingTimer<T> timer;
    private final Clock clock;
    private final long startTime;
    private final T sample;

    private SamplingContext(T sample, SampleSavingTimer<T> timer, Clock clock) {
      this.timer = timer;
      this.clock = clock;
      this.startTime = clock.getTick();
      this.sample = sample;
    }

    public long stop() {
      final long elapsed = clock.getTick() - startTime;
      timer.update(elapsed, TimeUnit.NANOSECONDS);
      // elapsed is in nanoseconds, matching the unit that Timer snapshots report, so the
      // comparison is like for like.
      if (elapsed > timer.get99thPercentile()) {
        // only save 'slow' samples to the 'queue'
        timer.registerSlowSample(this.sample);
      }
      return elapsed;
    }

    @Override
    public void close() {
      // Lets try-with-resources time a block; every stop, even a repeated one, records another
      // timing.
      stop();
    }
  }

  /**
   * Bounded store of slow examples, read by a gauge that returns a copy of the current contents.
   */
  private static class SlowSamples<T> {

    protected final Queue<T> slowExamplesBuffer;
    protected final Gauge<Collection<T>> slowExamplesGauge = new Gauge<Collection<T>>() {
      @Override
      public Collection<T> getValue() {
        // Goes through CircularQueue.toArray, which takes the same lock as adds, and wraps the
        // fresh array, so later adds do not change a returned list.
        Object[] objects = slowExamplesBuffer.toArray();
        return Arrays.asList((T[]) objects);
      }
    };

    private SlowSamples(int size) {
      this.slowExamplesBuffer = new CircularQueue<T>(size);
    }

    public void add(T t) {
      if (t != null) {
        this.slowExamplesBuffer.add(t);
      }
    }

    public MetricSet getMetricSet() {
      return new MetricSet() {
        @Override
        public Map<String, Metric> getMetrics() {
          Map<String, Metric> m = new HashMap<String, Metric>();
          m.put("examples", slowExamplesGauge);
          return m;
        }
      };
    }
  }


  /**
   * Fixed-size queue that evicts its oldest element instead of rejecting a new one; offer and
   * toArray take putLock, while the other forwarded methods go straight to the deque.
   */
  public static class CircularQueue<T>  extends ForwardingQueue<T> {

    final int size;
    final ArrayDeque<T> delegate;
    final Lock putLock = new ReentrantLock(false);

    public CircularQueue(int size) {
      this.size = size;
      // The ArrayDeque argument is only an initial capacity; the bound is enforced in offer.
      this.delegate = new ArrayDeque<T>(size);
    }

    @Override
    protected Queue<T> delegate() {
      return this.delegate;
    }

    @Override
    public boolean offer(T o) {

      // When full, the oldest element is removed before adding. With size 5 holding 5, a sixth add
      // drops the first. The deque is not thread-safe, so the add is made under the lock too.
      putLock.lock();
      try {
        if (this.delegate.size() >= size) {
          this.delegate.pollFirst();
        }
        return this.delegate.offer(o);
      } finally {
        putLock.unlock();
      }
    }

    @Override
    public Object[] toArray() {
      // the gauge's read, under the same lock as the adds
      putLock.lock();
      try {
        return this.delegate.toArray();
      } finally {
        putLock.unlock();
      }
    }

    @Override
    public boolean add(T element) {
      // Routes through offer so that adding to a full queue evicts rather than grows.
      return this.offer(element);
    }
  }
}
