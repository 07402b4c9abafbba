// Replacement for Brigadier's com.mojang.brigadier.context.CommandContext: the source and parsed arguments of a command line.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final List<ParsedCommandNode<S>> nodes;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments,
                          Command<S> command, List<ParsedCommandNode<S>> nodes) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
        this.nodes = nodes;
    }

    /** A copy to extend while parsing one branch. */
    public CommandContext<S> copy() {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, new ArrayList<>(nodes));
    }

    public CommandContext<S> withCommand(Command<S> command) {
        return new CommandContext<>(source, input, arguments, command, nodes);
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    public Map<String, ParsedArgument<S, ?>> getArguments() {
        return arguments;
    }

    public boolean hasNodes() {
        return !nodes.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object result = argument.getResult();
        if (wrap(clazz).isAssignableFrom(result.getClass())) {
            return (V) result;
        }
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName() + ", not " + clazz);
    }

    /**
     * Brigadier also maps byte, short and char to their wrapper classes. This stub leaves them
     * primitive, so asking for those types always throws the "is defined as" error.
     */
    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == double.class) return Double.class;
        if (c == boolean.class) return Boolean.class;
        if (c == long.class) return Long.class;
        if (c == float.class) return Float.class;
        return c;
    }
}
