package dev.torrivan.w.kernel;

import dev.torrivan.w.api.config.Doc;
import dev.torrivan.w.api.config.Range;

/**
 * The kernel's own config sections, for the host's config record to include.
 */
public final class KernelConfig {

    private KernelConfig() {
    }

    /** How long the journal keeps its events. */
    public record JournalSettings(
            @Doc("Days to keep journal events before they are deleted. 0 keeps them forever.")
            @Range(min = 0, max = 36_500) int keepDays) {
    }
}
