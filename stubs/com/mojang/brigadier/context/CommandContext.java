// Stand-in for Mojang Brigadier 1.1 (not served here): only the members this mod calls.
package com.mojang.brigadier.context;

import java.util.Map;

/** A parsed command line: its source and its arguments by name. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    // host: made by the dispatcher once a command line has parsed.
    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return source;
    }

    /** The value of a parsed argument (primitive classes accept their boxed values). */
    // host: read by the argument types' static getters (IntegerArgumentType.getInteger, EntityArgument).
    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Class<?> boxed = clazz.isPrimitive() ? box(clazz) : clazz;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + clazz);
        }
        return (V) value;
    }

    private static Class<?> box(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == double.class) return Double.class;
        if (primitive == float.class) return Float.class;
        if (primitive == boolean.class) return Boolean.class;
        // byte, short and char stay unboxed here, so asking for them always throws; Brigadier
        // boxes all eight primitives.
        return primitive;
    }
}
