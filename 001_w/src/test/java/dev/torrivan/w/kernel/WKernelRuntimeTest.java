/*
 * Checks how WKernelRuntime.checkRange judges a module's declared w-api range against a 0.1.0
 * kernel, and which side each message tells to update.
 */
package dev.torrivan.w.kernel;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.IncompatibleModuleException;
import dev.torrivan.w.api.SemVer;

import org.junit.jupiter.api.Test;

class WKernelRuntimeTest {

    /**
     * The kernel version every case is compared with.
     */
    private static final SemVer KERNEL = SemVer.parse("0.1.0");

    @Test
    void checkRangeSaysWhichSideNeedsTheUpdate() {
        assertDoesNotThrow(() -> WKernelRuntime.checkRange(KERNEL, "w-x 1.0.0", "w-x", "^0.1.0"));
        // ^0.2.0 asks for more than the kernel has, so the kernel is the side told to update.
        String newer = assertThrows(IncompatibleModuleException.class,
                () -> WKernelRuntime.checkRange(KERNEL, "w-x 1.0.0", "w-x", "^0.2.0")).getMessage();
        assertTrue(newer.endsWith("update the W Kernel to 0.2.0 or newer."), newer);
        // ^0.0.1 falls below the kernel's 0.1.0, so the module is told to update.
        String older = assertThrows(IncompatibleModuleException.class,
                () -> WKernelRuntime.checkRange(KERNEL, "w-x 1.0.0", "w-x", "^0.0.1")).getMessage();
        assertTrue(older.endsWith("update w-x to a build made for w-api 0.1.0."), older);
        // 0.1 is not accepted as a range, and the message says so.
        String invalid = assertThrows(IncompatibleModuleException.class,
                () -> WKernelRuntime.checkRange(KERNEL, "w-x 1.0.0", "w-x", "0.1")).getMessage();
        assertTrue(invalid.startsWith("w-x 1.0.0 declares an invalid w-api range"), invalid);
    }
}
