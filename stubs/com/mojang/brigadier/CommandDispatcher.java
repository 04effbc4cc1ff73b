// Stand-in for Mojang Brigadier 1.1 (not served here): only the members this mod calls.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** The command tree: registers commands and runs command lines against it. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    // host: an empty dispatcher (the server stand-in owns one).
    public CommandDispatcher() {
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    // host: the root of the tree (to list the registered commands).
    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Parses a command line (without the leading slash) word by word down the tree, literals before
     * arguments, backing up when a branch does not take the whole line, and runs the command of the
     * node where it ends.
     */
    // host: runs a typed command line for a source; returns the command's result.
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandSyntaxException[] error = new CommandSyntaxException[1];
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parse(root, reader, source, arguments, error);
        if (command == null) {
            if (error[0] != null) throw error[0];
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, input, arguments));
    }

    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                             CommandSyntaxException[] error) {
        if (!reader.canRead()) return node.getCommand();
        if (node != root) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        // The first child that reaches a command wins; Brigadier parses every branch and then
        // picks the best.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                if (!child.parse(reader, childArguments)) continue;
            } catch (CommandSyntaxException e) {
                error[0] = e;
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') continue;
            Command<S> found = parse(child, reader, source, childArguments, error);
            if (found != null) {
                arguments.clear();
                arguments.putAll(childArguments);
                return found;
            }
        }
        reader.setCursor(start);
        return null;
    }
}
