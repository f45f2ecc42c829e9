// Stand-in for brigadier's com.mojang.brigadier.suggestion.Suggestions: what the stand-in's completion needs.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for one argument. */
public class Suggestions {
    private final List<String> texts;

    public Suggestions(List<String> texts) {
        this.texts = List.copyOf(texts);
    }

    public List<String> texts() {
        return texts;
    }
}
