// Stand-in for Mojang Brigadier 1.1 (not served here): only the members this mod calls.
package com.mojang.brigadier.exceptions;

/** A command line that does not parse, or a command that cannot run with the given input. */
public class CommandSyntaxException extends Exception {
    // host: thrown by the dispatcher and argument types with a readable message.
    public CommandSyntaxException(String message) {
        super(message);
    }
}
