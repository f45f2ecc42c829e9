/*
 * Checked exception thrown by WKernel.register, carrying only a message.
 */
package dev.torrivan.w.api;

public class IncompatibleModuleException extends Exception {
    public IncompatibleModuleException(String message) {
        super(message);
    }
}
