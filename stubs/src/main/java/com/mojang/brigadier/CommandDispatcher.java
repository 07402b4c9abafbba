// Replacement for Brigadier's com.mojang.brigadier.CommandDispatcher: holds the command tree, parses and runs command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds a command; one with the same name is merged with it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (!parse.getContext().hasNodes()) throw reader.error("Unknown command");
            throw reader.error("Incorrect argument for command");
        }
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) throw reader.error("Unknown command");
        // The command runs once, on this single context. Brigadier would also follow redirects and
        // forks and pass each result to a result consumer; nodes in this stub have no redirects.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContext<S> context = new CommandContext<>(source, command.getString(), new LinkedHashMap<>(), null, new ArrayList<>());
        return parseNodes(root, command, context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContext<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) continue;
            CommandContext<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            Map<String, ParsedArgument<S, ?>> arguments = context.getArguments();
            try {
                child.parse(reader, arguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException ex) {
                errors.put(child, ex);
                reader.setCursor(cursor);
                continue;
            }
            context.getNodes().add(new ParsedCommandNode<>(child, cursor, reader.getCursor()));
            context = context.withCommand(child.getCommand());
            // A separator plus at least one more character is needed to go a level deeper.
            // Brigadier needs only one character after a node that redirects, a case these nodes
            // never have.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (!potentials.isEmpty()) {
            potentials.sort((a, b) -> {
                if (!a.getReader().canRead() && b.getReader().canRead()) return -1;
                if (a.getReader().canRead() && !b.getReader().canRead()) return 1;
                if (a.getExceptions().isEmpty() && !b.getExceptions().isEmpty()) return -1;
                if (!a.getExceptions().isEmpty() && b.getExceptions().isEmpty()) return 1;
                return 0;
            });
            return potentials.get(0);
        }
        return new ParseResults<>(contextSoFar, originalReader, errors);
    }

    /** Suggestions for the word at the end of the parsed input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        CommandContext<S> context = parse.getContext();
        String input = parse.getReader().getString();
        CommandNode<S> parent = root;
        int start = 0;
        for (ParsedCommandNode<S> parsed : context.getNodes()) {
            if (parsed.getEnd() >= input.length()) {
                start = parsed.getStart();
                break;
            }
            parent = parsed.getNode();
            start = parsed.getEnd() + 1;
        }
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                // Each child's suggestions are waited for in turn with join, so the future
                // returned below is already complete. Brigadier starts every child's lookup and
                // completes its future only once all of them are done.
                all.add(child.listSuggestions(context, new SuggestionsBuilder(input, Math.min(start, input.length()))).join());
            } catch (CommandSyntaxException ignored) {
                // no suggestions from this child
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }
}
