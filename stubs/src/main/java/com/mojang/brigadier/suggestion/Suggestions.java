// Replacement for Brigadier's com.mojang.brigadier.suggestion.Suggestions: the offered texts, sorted.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = suggestions;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** The union of several, each text once, sorted ignoring case. */
    public static Suggestions merge(Collection<Suggestions> input) {
        // Brigadier returns a lone input unchanged, but this stub re-sorts even a single input.
        Map<String, Suggestion> texts = new LinkedHashMap<>();
        for (Suggestions s : input) {
            for (Suggestion one : s.suggestions) texts.putIfAbsent(one.getText(), one);
        }
        List<Suggestion> list = new ArrayList<>(texts.values());
        list.sort(Comparator.comparing(one -> one.getText().toLowerCase()));
        return new Suggestions(list);
    }

    @Override
    public String toString() {
        return suggestions.toString();
    }
}
