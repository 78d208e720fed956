package com.ixsadex.apollo.graphs;

import com.tinkerpop.blueprints.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Naming rules of entity documents. A link field is "<direction>_<name>_ss" (direction in, out
 * or co_occurring) holding entity ids, with a parallel "<direction>_<name>_counts_is" list of
 * frequencies; e.g. out_clicks_ss / out_clicks_counts_is.
 */
public class FieldUtils {

  public static final String QUERIES = "queries";
  public static final String OUT_CLICKS_FIELD_NAME = "out_clicks_ss";
  public static final String OUT_QUERIES_FIELD_NAME = "out_" + QUERIES + "_ss";
  private static final String IN_QUERIES_FIELD_NAME = "in_" + QUERIES + "_ss";

  private static final String COUNTS_SUFFIX = "_counts_is";
  private static final String[] DIRECTION_PREFIXES = {"in_", "out_", "co_occurring_"};
  private static final String[] TYPE_SUFFIXES = {"_ss", "_is", "_s"};

  /**
   * Per entity_type_s: the fields followed to find neighbours, and the neighbours' fields whose
   * values are recommended.
   */
  private static final Map<String, Set<String>> SOURCE_FIELDS = new HashMap<>();
  private static final Map<String, Set<String>> TARGET_FIELDS = new HashMap<>();

  static {
    SOURCE_FIELDS.put("user_id_s", fields(OUT_CLICKS_FIELD_NAME, OUT_QUERIES_FIELD_NAME));
    TARGET_FIELDS.put("user_id_s", fields(OUT_CLICKS_FIELD_NAME, IN_QUERIES_FIELD_NAME));
    SOURCE_FIELDS.put("doc_id_s", fields(IN_QUERIES_FIELD_NAME));
    TARGET_FIELDS.put("doc_id_s", fields(OUT_CLICKS_FIELD_NAME));
    SOURCE_FIELDS.put("query_s", fields(OUT_CLICKS_FIELD_NAME));
    TARGET_FIELDS.put("query_s", fields(IN_QUERIES_FIELD_NAME));
  }

  private FieldUtils() { } // this is a utility class that should not be instantiated

  private static Set<String> fields(String... names) {
    return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(names)));
  }

  /**
   * out_clicks_ss gives out_clicks_counts_is; a counts field gives itself; null gives null.
   */
  public static String getCountsFieldName(String fieldName) {
    if (null == fieldName || fieldName.endsWith(COUNTS_SUFFIX)) {
      return fieldName;
    }
    return stripTypeSuffix(fieldName) + COUNTS_SUFFIX;
  }

  /**
   * The raw type named by an entity type, a field name or a raw type: the direction prefix and
   * the _ss, _is or _s suffix are dropped and queries/clicks singularised. query_s, in_queries_ss
   * give "query"; out_clicks_ss gives "click"; user_id_s gives "user_id"; url_s gives "url"; id
   * and user stay as they are. Never null (null gives "").
   */
  public static String getTypeFromField(String input) {
    if (null == input) {
      return "";
    }
    String rawType = stripTypeSuffix(stripDirectionPrefix(input));
    if (rawType.equals(QUERIES)) {
      rawType = "query";
    } else if (rawType.equals("clicks")) {
      rawType = "click";
    }
    return rawType;
  }

  /**
   * The first element of a list value, the value itself otherwise, or null.
   */
  public static Object getFirstFieldValueFromMap(String fieldName, Map<String, Object> fields) {
    Object value = fields.get(fieldName);
    if (value instanceof List) {
      List<?> values = (List<?>) value;
      return values.isEmpty() ? null : values.get(0);
    }
    return value;
  }

  /**
   * The field's values as Strings; a single value gives a one-element list, an absent one an
   * empty list.
   */
  public static List<String> getFieldValueList(String fieldName, Vertex vertex) {
    List<String> values = new ArrayList<>();
    Object value = vertex.getProperty(fieldName);
    if (value instanceof List) {
      for (Object element : (List<?>) value) {
        values.add(String.valueOf(element));
      }
    } else if (null != value) {
      values.add(value.toString());
    }
    return values;
  }

  /**
   * Empty (meaning every link field) for types without a mapping.
   */
  public static Set<String> getSourceFieldNames(String entityType) {
    Set<String> fieldNames = SOURCE_FIELDS.get(entityType);
    return null != fieldNames ? fieldNames : Collections.<String>emptySet();
  }

  /**
   * Never null; empty for types without a mapping.
   */
  public static Set<String> getTargetFieldNames(String entityType) {
    Set<String> fieldNames = TARGET_FIELDS.get(entityType);
    return null != fieldNames ? fieldNames : Collections.<String>emptySet();
  }

  /**
   * out_clicks_ss gives related_clicks_ss; null or "" gives null.
   */
  public static String getRelatedFieldName(String targetFieldName) {
    if (null == targetFieldName || targetFieldName.isEmpty()) {
      return null;
    }
    return "related_" + stripTypeSuffix(stripDirectionPrefix(targetFieldName)) + "_ss";
  }

  /**
   * related_clicks_ss gives related_clicks_weights_is.
   */
  public static String getWeightsFieldName(String relatedFieldName) {
    return stripTypeSuffix(relatedFieldName) + "_weights_is";
  }

  /**
   * related_clicks_ss gives related_clicks_records_ss.
   */
  public static String getRecordsFieldName(String relatedFieldName) {
    return stripTypeSuffix(relatedFieldName) + "_records_ss";
  }

  private static String stripDirectionPrefix(String fieldName) {
    for (String prefix : DIRECTION_PREFIXES) {
      if (fieldName.startsWith(prefix)) {
        return fieldName.substring(prefix.length());
      }
    }
    return fieldName;
  }

  private static String stripTypeSuffix(String fieldName) {
    for (String suffix : TYPE_SUFFIXES) {
      if (fieldName.endsWith(suffix)) {
        return fieldName.substring(0, fieldName.length() - suffix.length());
      }
    }
    return fieldName;
  }
}
