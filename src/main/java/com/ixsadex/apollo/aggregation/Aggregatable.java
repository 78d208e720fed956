package com.ixsadex.apollo.aggregation;

import java.util.Collection;

/**
 * A bag of multi-valued fields: an event fed to an aggregator, a result it builds, or a message it
 * emits. A Collection passed to {@link #setField} or {@link #addField} is stored as ONE value, and
 * {@link #getFirstFieldValue} returns that same object, so functions can keep mutable lists, sets
 * and accumulators in a field.
 */
public interface Aggregatable {

  /** The first value of the field, or null if it has none (or the name is null). */
  Object getFirstFieldValue(String name);

  /** All values of the field in order, or null if it has none. */
  Collection<Object> getFieldValues(String name);

  /** Replaces all values of the field with this one value. */
  void setField(String name, Object value);

  /** Appends a value to the field. */
  void addField(String name, Object value);

  /** Removes the field and all its values. */
  void removeFields(String name);
}
