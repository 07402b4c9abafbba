// Replacement for Brigadier's com.mojang.brigadier.context.ParsedArgument: the value parsed for one argument.
package com.mojang.brigadier.context;

public class ParsedArgument<S, T> {
    private final T result;

    public ParsedArgument(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }
}
