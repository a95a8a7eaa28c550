package com.norlelio.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;

import org.junit.jupiter.api.Test;

public class InstantUtilsTest {

    @Test
    public void parsesAndFormatsIso8601() {
        // Both the whole-second and the millisecond forms must come back exactly as written.
        assertEquals("2024-05-01T12:00:00Z", InstantUtils.format(InstantUtils.parse("2024-05-01T12:00:00Z")));
        assertEquals("2024-05-01T12:00:00.250Z", InstantUtils.format(InstantUtils.parse("2024-05-01T12:00:00.250Z")));
        // An offset is normalized to UTC: 12:00 at +02:00 becomes 10:00Z, and the fraction is
        // kept.
        assertEquals("2024-05-01T10:00:00.250Z", InstantUtils.format(InstantUtils.parse("2024-05-01T12:00:00.250+02:00")));

        Instant now = Instant.now();
        // Equality here means format keeps every fraction digit that Instant.now can carry.
        assertEquals(now, InstantUtils.parse(InstantUtils.format(now)));
    }
}
