package com.norlelio.core.v1.web;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ParameterObjectBuilder decodes servlet request parameters into a
 * ParameterMap. A parameter named "Group[Member]" is put into the map of the
 * group "Group" under "Member"; any other parameter is kept as a plain value.
 * Only the first value of each parameter is used.
 */
public class ParameterObjectBuilder {
    /**
     * One bracket pair at the very end, with no brackets in the group name; the member may be
     * empty. "A[]" is group "A", member ""; "A[b][c]" and "A[b]x" stay plain.
     */
    private static final Pattern GROUP_PATTERN = Pattern.compile("^([^\\[\\]]+)\\[([^\\[\\]]*)\\]$");

    /**
     * Decodes the request parameters.
     * @param parameters the servlet parameter map.
     * @return the decoded parameters.
     */
    @SuppressWarnings("unchecked")
    public static ParameterMap build(Map<String,String[]> parameters) {
        Map<String,Object> values = new LinkedHashMap<>();
        if (parameters != null) {
            for (Map.Entry<String,String[]> entry : parameters.entrySet()) {
                String[] array = entry.getValue();
                // A parameter without values is kept with a null value, so it reads the same as an
                // absent one.
                String value = (array == null || array.length == 0) ? null : array[0];
                Matcher matcher = GROUP_PATTERN.matcher(entry.getKey());
                if (matcher.matches()) {
                    Object group = values.get(matcher.group(1));
                    // A plain value under the group's name is replaced by the group. A later plain
                    // parameter of that name replaces the group in turn (below), so iteration
                    // order decides.
                    if (!(group instanceof Map)) {
                        group = new LinkedHashMap<String,String>();
                        values.put(matcher.group(1), group);
                    }
                    ((Map<String,String>) group).put(matcher.group(2), value);
                } else {
                    values.put(entry.getKey(), value);
                }
            }
        }
        return new ParameterMap(values);
    }
}
