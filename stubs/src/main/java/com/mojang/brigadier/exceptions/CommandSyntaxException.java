// Replacement for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: bad input or unknown command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Stack traces are always off in this stub, whereas Brigadier turns them on by default
        // through its static command-stack-trace flag.
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message with the place in the input where it went wrong. */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message : message + " at position " + cursor + ": " + context;
    }

    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        StringBuilder b = new StringBuilder();
        if (at > CONTEXT_AMOUNT) b.append("...");
        b.append(input, Math.max(0, at - CONTEXT_AMOUNT), at);
        return b.append("<--[HERE]").toString();
    }

}
