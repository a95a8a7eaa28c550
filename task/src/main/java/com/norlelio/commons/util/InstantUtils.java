package com.norlelio.commons.util;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * InstantUtils reads and writes ISO-8601 timestamps. format() writes UTC
 * ("2024-05-01T12:00:00Z", with a fraction only when there is one); parse()
 * reads that form as well as offsets such as "+02:00".
 */
public class InstantUtils {

    /**
     * Parses an ISO-8601 timestamp with a "Z" or a numeric offset.
     * @param text the timestamp, e.g. "2024-05-01T12:00:00.250+02:00".
     * @return the instant, or null when text is null.
     */
    public static Instant parse(String text) {
        return (text == null) ? null : OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
    }

    /**
     * Formats an instant as ISO-8601 UTC.
     * @param instant the instant.
     * @return the timestamp, or null when instant is null.
     */
    public static String format(Instant instant) {
        return (instant == null) ? null : DateTimeFormatter.ISO_INSTANT.format(instant);
    }
}
