package com.ixsadex.apollo.util;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.RatioGauge;
import com.google.common.util.concurrent.ForwardingBlockingQueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.codahale.metrics.MetricRegistry.name;

/**
 * A BlockingQueue implementation that wraps a delegate queue and collects
 * usage metrics. Suitable for use with ExecutorService instances as a
 * work queue that needs to be instrumented.
 */
public class InstrumentedBlockingQueue<T> extends ForwardingBlockingQueue<T> {

  private final BlockingQueue<T> delegate;
  private final Meter addMeter;
  private final Meter removeMeter;

  /**
   * Main construct to use for creating instances of InstrumentedBlockingQueue.
   *
   * @param metricRegistry The registry the metrics are registered in.
   * @param baseName       The base name of the metrics. All metrics will be nested under baseName.
   * @param delegate       The queue that this class will delegate to, i.e. the actual work queue.
   */
  public InstrumentedBlockingQueue(MetricRegistry metricRegistry, String baseName, BlockingQueue<T> delegate) {
    this.delegate = delegate;

    addMeter = metricRegistry.meter(name(baseName, "add"));
    removeMeter = metricRegistry.meter(name(baseName, "remove"));

    // MetricRegistry.register throws IllegalArgumentException on a duplicate name, so two queues
    // with the same baseName cannot share a registry.
    metricRegistry.register(name(baseName, "size"), new Gauge<Integer>() {
      @Override
      public Integer getValue() {
        return delegate.size();
      }
    });

    // If the delegate supports a limit, add a gauge to report the amount of
    // capacity being used.
    if (delegate.remainingCapacity() < Integer.MAX_VALUE) {
      metricRegistry.register(name(baseName, "sizeRatio"), new RatioGauge() {
        @Override
        protected Ratio getRatio() {
          // Size and remaining capacity are read separately, so under concurrent use the ratio is
          // approximate. Example: size 30 with 70 remaining gives 0.3. A total of zero yields NaN.
          int size = delegate.size();
          int remainingCapacity = delegate.remainingCapacity();
          return Ratio.of(size, (double)size + remainingCapacity);
        }
      });
    }
  }

  @Override
  public boolean offer(T t, long timeout, TimeUnit unit) throws InterruptedException {
    // Every meter is marked before the delegate call, so rejected offers, failed removes and
    // timed-out or empty polls are counted as attempts.
    addMeter.mark();
    return super.offer(t, timeout, unit);
  }

  @Override
  public T poll(long timeout, TimeUnit unit) throws InterruptedException {
    removeMeter.mark();
    return super.poll(timeout, unit);
  }

  @Override
  public void put(T t) throws InterruptedException {
    addMeter.mark();
    super.put(t);
  }

  @Override
  public T take() throws InterruptedException {
    removeMeter.mark();
    return super.take();
  }

  @Override
  public T poll() {
    removeMeter.mark();
    return super.poll();
  }

  @Override
  public boolean offer(T o) {
    addMeter.mark();
    return super.offer(o);
  }

  @Override
  public T remove() {
    removeMeter.mark();
    return super.remove();
  }

  @Override
  public T element() {
    return super.element();
  }

  @Override
  public boolean add(T element) {
    addMeter.mark();
    return super.add(element);
  }

  @Override
  public boolean remove(Object object) {
    removeMeter.mark();
    return super.remove(object);
  }

  @Override
  protected BlockingQueue<T> delegate() {
    return delegate;
  }
}
