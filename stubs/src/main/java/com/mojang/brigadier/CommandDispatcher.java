// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher: the command tree, the parser and completion.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds the root of the tree; parses a typed line (without the slash) and runs it. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>(null, source -> true, null) {
        @Override
        public String getName() {
            return "";
        }

        @Override
        public void parse(StringReader reader, Map<String, Object> arguments) {
        }

        @Override
        public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
            return builder.buildFuture();
        }
    };

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Runs the command the line ends on; a line that fits no usable path throws. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parse(root, input, 0, source, new LinkedHashMap<>());
        if (parsed.node().getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command", input, input.length());
        }
        return parsed.node().getCommand().run(new CommandContext<>(source, input, parsed.arguments()));
    }

    /** The completions for the last word of the line (or the greedy argument being typed). */
    public List<String> suggestions(String input, S source) {
        List<String> out = new ArrayList<>();
        suggest(root, input, 0, source, new LinkedHashMap<>(), out);
        return out;
    }

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    /**
     * Follows node's children from cursor to the end of the line. A literal typed exactly is the
     * only candidate at its place; otherwise the argument children are tried in order.
     */
    private Parsed<S> parse(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (cursor == input.length() && node != root) {
            return new Parsed<>(node, arguments);
        }
        // Past the root each node is followed by one space; the text after it is for the children.
        int start = node == root ? cursor : cursor + 1;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : candidates(node, input, start)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            Map<String, Object> next = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, next);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            input, reader.getCursor());
                }
                return parse(child, input, reader.getCursor(), source, next);
            } catch (CommandSyntaxException e) {
                if (error == null) {
                    error = e;
                }
            }
        }
        if (error != null) {
            throw error;
        }
        if (node == root) {
            throw new CommandSyntaxException("Unknown command: " + input.split(" ", 2)[0], null, 0);
        }
        throw new CommandSyntaxException("Incorrect argument for command", input, start);
    }

    private List<CommandNode<S>> candidates(CommandNode<S> node, String input, int start) {
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        String word = input.substring(start).split(" ", 2)[0];
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : from.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().equals(word)) {
                    return List.of(child);
                }
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }

    /** Asks each usable child being typed at start for completions, and goes on past the ones already typed. */
    private void suggest(CommandNode<S> node, String input, int start, S source, Map<String, Object> arguments,
            List<String> out) {
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        for (CommandNode<S> child : from.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            Map<String, Object> next = new LinkedHashMap<>(arguments);
            boolean typing = input.indexOf(' ', start) < 0;
            try {
                child.parse(reader, next);
                if (!reader.canRead()) {
                    typing = true;
                } else if (reader.peek() == ' ') {
                    suggest(child, input, reader.getCursor() + 1, source, next, out);
                }
            } catch (CommandSyntaxException e) {
                // Half-typed: only the completions below apply.
            }
            if (typing) {
                try {
                    out.addAll(child.listSuggestions(new CommandContext<>(source, input, arguments),
                            new SuggestionsBuilder(input, start)).join().texts());
                } catch (CommandSyntaxException e) {
                    // A provider that cannot complete here offers nothing.
                }
            }
        }
    }
}
