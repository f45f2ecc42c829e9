/*
 * Unit tests of the duration helper: parsing text into whole seconds and formatting seconds back
 * into compact unit text.
 */
package dev.torrivan.w.essentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.OptionalLong;

import org.junit.jupiter.api.Test;

class DurationsTest {

    @Test
    void parsesUnitsAndBareSeconds() {
        assertEquals(OptionalLong.of(600), Durations.parseSeconds("10m"));
        // Units are case-insensitive and add up: 1H is 3600 and 30m is 1800, giving 5400.
        assertEquals(OptionalLong.of(5_400), Durations.parseSeconds("1H30m"));
        assertEquals(OptionalLong.of(0), Durations.parseSeconds("0"));
        assertEquals(OptionalLong.of(45), Durations.parseSeconds("45"));
    }

    @Test
    void refusesWhatIsNoDuration() {
        // Each entry must give an empty result: blanks, plain words, negatives, an unknown unit, a
        // unit without digits, spaces, a number too big for a long, and spans of 101 years or
        // 36600 days.
        for (String text : new String[] {"", "being", "-5", "10x", "m", "1h 2m", "99999999999999999999s", "101y", "36600d"}) {
            assertTrue(Durations.parseSeconds(text).isEmpty(), text);
        }
    }

    @Test
    void formatsAsOneWordThatParsesBack() {
        assertEquals("1h", Durations.format(3_600));
        assertEquals("1d1h1m1s", Durations.format(90_061));
        assertEquals("0s", Durations.format(-5));
        assertEquals(OptionalLong.of(1_234_567), Durations.parseSeconds(Durations.format(1_234_567)));
    }
}
