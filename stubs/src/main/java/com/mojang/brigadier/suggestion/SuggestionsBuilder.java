// Replacement for Brigadier's com.mojang.brigadier.suggestion.SuggestionsBuilder: collects suggestions for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.remaining = input.substring(start);
    }

    public String getRemaining() {
        return remaining;
    }

    public String getRemainingLowerCase() {
        return remaining.toLowerCase(Locale.ROOT);
    }

    /** Adds a text, unless it is exactly what is typed already. */
    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(remaining)) result.add(new Suggestion(text));
        return this;
    }

    public Suggestions build() {
        return Suggestions.merge(List.of(new Suggestions(result)));
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
