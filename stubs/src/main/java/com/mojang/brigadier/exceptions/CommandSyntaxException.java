// Stand-in for brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: only what the stand-in parser throws.
package com.mojang.brigadier.exceptions;

/** A typed line that does not fit the command tree; the message shows where it went wrong. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    /** input is null for an error with no place in the line. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        return input == null ? message : message + ": " + input.substring(0, cursor) + "<--[HERE]";
    }
}
