/*
 * Checks that versions parse, compare and print correctly, and that a caret range admits only
 * versions up to the next bump of its first non-zero part.
 */
package dev.torrivan.w.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SemVerTest {

    @Test
    void caretRangesStopAtTheFirstNonZeroPart() {
        assertTrue(SemVer.parse("0.1.0").satisfies("^0.1.0"));
        // Spaces around the range are ignored.
        assertTrue(SemVer.parse("0.1.7").satisfies(" ^0.1.0 "));
        // ^0.1.0 admits 0.1.x only, so a minor bump or a lower version fails.
        assertFalse(SemVer.parse("0.2.0").satisfies("^0.1.0"));
        assertFalse(SemVer.parse("0.0.9").satisfies("^0.1.0"));
        assertTrue(SemVer.parse("1.9.0").satisfies("^1.2.0"));
        assertFalse(SemVer.parse("2.0.0").satisfies("^1.2.0"));
        // With two leading zeros the patch is the first non-zero part, so ^0.0.3 admits 0.0.3
        // alone.
        assertFalse(SemVer.parse("0.0.4").satisfies("^0.0.3"));
        assertEquals("1.10.2", SemVer.parse("1.10.2").toString());
        // Parts compare as numbers, not text: 10 is above 9.
        assertTrue(SemVer.parse("1.10.0").compareTo(SemVer.parse("1.9.0")) > 0);
    }

    @Test
    void otherFormsAreRefused() {
        // Only the caret form and full three-part versions are accepted; everything else throws.
        assertThrows(IllegalArgumentException.class, () -> SemVer.parse("0.1.0").satisfies(">=0.1.0"));
        assertThrows(IllegalArgumentException.class, () -> SemVer.parse("0.1.0").satisfies("^0.1"));
        assertThrows(IllegalArgumentException.class, () -> SemVer.parse("v1.0.0"));
    }
}
