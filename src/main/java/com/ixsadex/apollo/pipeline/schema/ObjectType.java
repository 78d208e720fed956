package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Schema of an object's properties, as a connector type declares it for its data sources:
 * each property has a type ("string", "boolean", "integer", "number", "array" or "object"), a
 * title and a description, and may be required.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ObjectType {
    public String type = "object";
    public String title;
    public String description;
    public Map<String, Property> properties = new LinkedHashMap<String, Property>();
    public List<String> required = new ArrayList<String>();

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class Property {
        public String type;
        public String title;
        public String description;

        public Property() {
        }

        public Property(String type, String title, String description) {
            this.type = type;
            this.title = title;
            this.description = description;
        }
    }

    public ObjectType() {
    }

    public ObjectType(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public ObjectType addProperty(String name, String type, String title, String description, boolean isRequired) {
        properties.put(name, new Property(type, title, description));
        if (isRequired) {
            required.add(name);
        }
        return this;
    }

    /**
     * Checks values against this schema and returns what fails, each error's field being the
     * prefix followed by the property name. A required property that is missing or null gives
     * "value.required", a value of the wrong type "value.wrong.type". A property the schema does
     * not declare gives "property.unknown", unless removeUnknown is set: then it is removed from
     * values instead.
     */
    public List<ValidationError> validate(Map<String, Object> values, boolean removeUnknown, String prefix) {
        List<ValidationError> errors = new ArrayList<ValidationError>();
        for (String name : required) {
            if (values.get(name) == null) {
                errors.add(new ValidationError(prefix + name, null, "value.required"));
            }
        }
        for (Iterator<Map.Entry<String, Object>> it = values.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> e = it.next();
            Property p = properties.get(e.getKey());
            if (p == null) {
                if (removeUnknown) {
                    it.remove();
                } else {
                    errors.add(new ValidationError(prefix + e.getKey(), e.getValue(), "property.unknown"));
                }
            } else if (e.getValue() != null && !hasType(e.getValue(), p.type)) {
                errors.add(new ValidationError(prefix + e.getKey(), e.getValue(), "value.wrong.type"));
            }
        }
        return errors;
    }

    private static boolean hasType(Object value, String type) {
        if ("string".equals(type)) {
            return value instanceof String;
        } else if ("boolean".equals(type)) {
            return value instanceof Boolean;
        } else if ("integer".equals(type)) {
            return value instanceof Integer || value instanceof Long;
        } else if ("number".equals(type)) {
            return value instanceof Number;
        } else if ("array".equals(type)) {
            return value instanceof List;
        } else if ("object".equals(type)) {
            return value instanceof Map;
        }
        // A property without a known type accepts any value.
        return true;
    }
}
