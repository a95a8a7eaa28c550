package com.norlelio.core.v1.utils;

import com.norlelio.commons.util.InstantUtils;

import java.lang.reflect.Array;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * JsonUtils reads and writes JSON text. Parsing keeps the order of object
 * members (LinkedHashMap), gives arrays as ArrayLists and integers as Longs.
 * Writing accepts maps, collections, arrays, strings, numbers, booleans and
 * null; dates and instants are written as ISO-8601 UTC strings, and any other
 * value as the quoted text of its toString().
 */
public class JsonUtils {
    private static final ContainerFactory CONTAINER_FACTORY = new ContainerFactory() {
        @Override
        public Map createObjectContainer() {
            return new LinkedHashMap<String,Object>();
        }

        @Override
        public List creatArrayContainer() {
            return new ArrayList<Object>();
        }
    };

    /**
     * Parses a JSON text.
     * @param <T> the expected type (a Map for an object, a List for an array).
     * @param json the JSON text.
     * @return the parsed value.
     * @throws ParseException when the text is not valid JSON.
     */
    @SuppressWarnings("unchecked")
    public static <T> T parse(String json) throws ParseException {
        return (T) new JSONParser().parse(json, CONTAINER_FACTORY);
    }

    /**
     * Writes a value as JSON text.
     * @param value the value.
     * @return the JSON text.
     */
    public static String toJsonString(Object value) {
        StringBuilder builder = new StringBuilder();
        write(builder, value);
        return builder.toString();
    }

    private static void write(StringBuilder builder, Object value) {
        if (value == null) {
            builder.append("null");
        } else if (value instanceof Map) {
            builder.append('{');
            Iterator<? extends Map.Entry<?,?>> entries = ((Map<?,?>) value).entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<?,?> entry = entries.next();
                writeString(builder, String.valueOf(entry.getKey()));
                builder.append(':');
                write(builder, entry.getValue());
                if (entries.hasNext()) {
                    builder.append(',');
                }
            }
            builder.append('}');
        } else if (value instanceof Collection) {
            builder.append('[');
            Iterator<?> items = ((Collection<?>) value).iterator();
            while (items.hasNext()) {
                write(builder, items.next());
                if (items.hasNext()) {
                    builder.append(',');
                }
            }
            builder.append(']');
        } else if (value.getClass().isArray()) {
            builder.append('[');
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) {
                    builder.append(',');
                }
                write(builder, Array.get(value, i));
            }
            builder.append(']');
        } else if (value instanceof Double && !Double.isFinite((Double) value)
                || value instanceof Float && !Float.isFinite((Float) value)) {
            builder.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            builder.append(value);
        } else if (value instanceof Date) {
            writeString(builder, InstantUtils.format(Instant.ofEpochMilli(((Date) value).getTime())));
        } else if (value instanceof Instant) {
            writeString(builder, InstantUtils.format((Instant) value));
        } else {
            writeString(builder, value.toString());
        }
    }

    private static void writeString(StringBuilder builder, String value) {
        builder.append('"').append(JSONValue.escape(value)).append('"');
    }
}
