package com.ixsadex.apollo.graphs;

import com.tinkerpop.blueprints.Element;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A graph-less element over the fields of one Solr document. The field map is used as given and
 * stays mutable; unlike graph elements, any key (including "id") and null values are accepted.
 */
public abstract class SolrElement implements Element {

  protected final Map<String, Object> properties;
  protected final String id;

  protected SolrElement(Map<String, Object> properties, String id) {
    this.properties = properties;
    this.id = id;
  }

  /**
   * The entity_id_s value if non-empty, else the id value, else null.
   */
  public static String getElementID(Map<String, Object> fields) {
    Object elementID = fields.get("entity_id_s");
    if (null == elementID || elementID.toString().isEmpty()) {
      elementID = fields.get("id");
    }
    return null == elementID ? null : elementID.toString();
  }

  /**
   * Adds each value of the field (or its single value) to the set as a String and returns the
   * same set. An absent field leaves the set unchanged.
   */
  public static Set<String> addFieldValuesToSet(Set<String> values, Element element, String fieldName) {
    Object fieldValue = element.getProperty(fieldName);
    if (fieldValue instanceof List) {
      for (Object value : (List<?>) fieldValue) {
        values.add(String.valueOf(value));
      }
    } else if (null != fieldValue) {
      values.add(fieldValue.toString());
    }
    return values;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getProperty(String key) {
    return (T) properties.get(key);
  }

  /**
   * A copy, so properties may be set or removed while iterating it.
   */
  @Override
  public Set<String> getPropertyKeys() {
    return new LinkedHashSet<>(properties.keySet());
  }

  @Override
  public void setProperty(String key, Object value) {
    properties.put(key, value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T removeProperty(String key) {
    return (T) properties.remove(key);
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("A Solr element belongs to no graph");
  }

  @Override
  public Object getId() {
    return id;
  }
}
