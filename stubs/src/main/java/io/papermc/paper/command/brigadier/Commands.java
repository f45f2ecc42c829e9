// Stand-in for Paper's io.papermc.paper.command.brigadier.Commands: only the members W calls.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.List;

/** The registrar handed out by the COMMANDS lifecycle event, and the builders' starting points. */
public interface Commands {
    static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    default void register(LiteralCommandNode<CommandSourceStack> node, String description) {
        register(node, description, List.of());
    }

    /** Adds the node as a root command, and each alias as a root that leads to it. */
    void register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases);
}
