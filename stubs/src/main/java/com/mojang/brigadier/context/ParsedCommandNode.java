// Replacement for Brigadier's com.mojang.brigadier.context.ParsedCommandNode: a node of a parsed line and its place in the input.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final int start;
    private final int end;

    public ParsedCommandNode(CommandNode<S> node, int start, int end) {
        this.node = node;
        this.start = start;
        this.end = end;
    }

    public CommandNode<S> getNode() { return node; }
    public int getStart() { return start; }
    public int getEnd() { return end; }
}
