/*
 * Checks that redact turns whole-word player names, in any letter case, into <player>, leaving
 * longer words such as Alexander alone, and turns the given host name into <host>.
 */
package dev.torrivan.w.doctor.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

class RedactionServiceTest {

    @Test
    void masksWholePlayerNamesAndTheHostName() {
        String log = "[12:00] alex joined from mc-host-01; Al left; Alexander stayed";
        assertEquals("[12:00] <player> joined from <host>; <player> left; Alexander stayed",
                new RedactionService().redact(log, Set.of("Alex", "Al"), "mc-host-01"));
        assertEquals("JVM 21 on <host>", new RedactionService().redact("JVM 21 on vm", Set.of(), "vm"));
    }
}
