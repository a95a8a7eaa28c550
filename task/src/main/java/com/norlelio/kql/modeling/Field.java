package com.norlelio.kql.modeling;

import com.norlelio.commons.util.InstantUtils;
import com.norlelio.kql.Expression;
import com.norlelio.kql.Expression.Comparison.Operator;
import com.norlelio.kql.Order;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Field names one queryable property of a model: a display name ("Tree Name"), a property path
 * relative to the model ("execution.tree.name"; dotted paths walk associations) and a value type.
 * Its methods build the KQL expressions comparing the property with a value; values are converted
 * to the Field's type (ISO-8601 strings to Date, numbers to Long/Integer, and so on).
 */
public class Field {

    private final Class<?> modelClass;
    private final String name;
    private final String path;
    private final Class<?> type;

    /**
     * Built once per Field and shared by every query that sorts on it. Each item holds this Field
     * itself.
     */
    public final Order.Item ascending = new Order.Item(this, true);
    public final Order.Item descending = new Order.Item(this, false);

    public Field(Class<?> modelClass, String name) {
        this(modelClass, name, null, null);
    }

    public Field(Class<?> modelClass, String name, Class<?> type) {
        this(modelClass, name, null, type);
    }

    public Field(Class<?> modelClass, String name, String path) {
        this(modelClass, name, path, null);
    }

    /**
     * @param path the property path; null derives it from the name ("Loop Index" -> "loopIndex")
     * @param type the value type; null means String
     */
    public Field(Class<?> modelClass, String name, String path, Class<?> type) {
        this.modelClass = modelClass;
        this.name = name;
        // "Tree Name" gives "treeName".
        this.path = path != null ? path : StringUtils.uncapitalize(StringUtils.deleteWhitespace(name));
        this.type = type != null ? type : String.class;
    }

    public String getName() { return name; }

    public String getPath() { return path; }

    /*---------------------------------------------------------------------------------------------
     * EXPRESSION BUILDERS
     *-------------------------------------------------------------------------------------------*/

    /** Equality; a null value means IS NULL. */
    public Expression equalTo(Object value) {
        return compare(Operator.EQUAL, convert(value));
    }

    /** Inequality; a null value means IS NOT NULL. */
    public Expression notEqualTo(Object value) {
        return compare(Operator.NOT_EQUAL, convert(value));
    }

    /** The property contains the given text. */
    public Expression like(String value) {
        // LIKE and STARTS_WITH values are never converted; they stay text whatever the Field type
        // is.
        return compare(Operator.LIKE, value);
    }

    /** The property starts with the given text. */
    public Expression startsWith(String value) {
        return compare(Operator.STARTS_WITH, value);
    }

    /** The property equals one of the given values. */
    public Expression in(Collection<?> values) {
        List<Object> converted = new ArrayList<>();
        if (values != null) {
            // Every value is converted, so one bad value makes the whole call throw. A null
            // collection gives an empty IN list.
            for (Object value : values) converted.add(convert(value));
        }
        return compare(Operator.IN, converted);
    }

    public Expression greaterThan(Object value) {
        return compare(Operator.GREATER_THAN, convert(value));
    }

    public Expression greaterThanOrEqualTo(Object value) {
        return compare(Operator.GREATER_THAN_OR_EQUAL, convert(value));
    }

    public Expression lessThan(Object value) {
        return compare(Operator.LESS_THAN, convert(value));
    }

    private Expression compare(Operator operator, Object value) {
        return new Expression.Comparison(this, operator, value);
    }

    /**
     * Converts a value to this Field's type.
     *
     * @throws IllegalArgumentException when the value cannot be converted
     */
    Object convert(Object value) {
        // Null passes through so that equalTo(null) can mean IS NULL. A value already of the type
        // is returned unchanged.
        if (value == null || type.isInstance(value)) return value;
        try {
            if (type == Date.class) {
                if (value instanceof Instant) return Date.from((Instant) value);
                // Milliseconds since the epoch: 0 is 1970-01-01T00:00:00Z.
                if (value instanceof Number) return new Date(((Number) value).longValue());
                if (value instanceof String) return Date.from(InstantUtils.parse(((String) value).trim()));
            } else if (type == Long.class) {
                // Fractions are dropped: 2.9 gives 2L.
                if (value instanceof Number) return ((Number) value).longValue();
                // " 12 " gives 12 after the trim. "1.5" throws NumberFormatException, which is
                // reported below as IllegalArgumentException.
                if (value instanceof String) return Long.valueOf(((String) value).trim());
            } else if (type == Integer.class) {
                // Fractions are dropped, and values beyond the int range wrap around.
                if (value instanceof Number) return ((Number) value).intValue();
                if (value instanceof String) return Integer.valueOf(((String) value).trim());
            } else if (type == Boolean.class) {
                // Only "true" or "false", in any case, are accepted; "yes" or "1" fall through to
                // the final throw.
                if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
                    return Boolean.valueOf(value.toString());
                }
            } else if (type == String.class) {
                // Any non-null value becomes its text.
                return value.toString();
            }
        } catch (NumberFormatException | DateTimeParseException e) {
            // Parse failures keep their cause; the message names the model class and the Field's
            // display name.
            throw new IllegalArgumentException("Invalid value for " + modelClass.getSimpleName() + " " + name + ": \"" + value + "\"", e);
        }
        // Reached when the value's class has no conversion to the type, for example a Boolean for
        // a Date field, or when the type is not one listed above.
        throw new IllegalArgumentException("Invalid value for " + modelClass.getSimpleName() + " " + name + ": \"" + value + "\" is not a " + type.getSimpleName());
    }
}
