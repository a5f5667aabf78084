// Stand-in for the host API (Brigadier's Suggestions): completion texts for the token starting at getStart().
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = List.copyOf(list);
    }

    public static Suggestions empty() {
        return new Suggestions(0, List.of());
    }

    /** Joins several results for the same input (duplicates dropped, order kept). */
    public static Suggestions merge(int start, Collection<Suggestions> all) {
        // Keeps first-seen order; Brigadier sorts merged suggestions case-insensitively.
        LinkedHashSet<String> texts = new LinkedHashSet<>();
        all.forEach(s -> texts.addAll(s.getList()));
        return new Suggestions(start, new ArrayList<>(texts));
    }

    public int getStart() {
        return start;
    }

    public List<String> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public String toString() {
        return "Suggestions" + list;
    }
}
