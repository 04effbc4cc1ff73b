// Stand-in for Mojang Brigadier 1.1 (not served here): only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over a command line, used by argument types to read their value. */
public class StringReader {
    private final String string;
    private int cursor;

    // host: a reader at the start of a command line.
    public StringReader(String string) {
        this.string = string;
    }

    // host: the whole command line.
    public String getString() {
        return string;
    }

    // host: the position of the next character.
    public int getCursor() {
        return cursor;
    }

    // host: moves back or forth (for argument types and the dispatcher's backtracking).
    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    // host: whether characters remain.
    public boolean canRead() {
        return cursor < string.length();
    }

    // host: the next character, not consumed.
    public char peek() {
        return string.charAt(cursor);
    }

    // host: consumes one character.
    public void skip() {
        cursor++;
    }

    // host: reads up to the next space (letters, digits, _ - . + : @ and the like).
    public String readUnquotedString() {
        // Reads anything up to a space; Brigadier stops at the first character outside 0-9, A-Z,
        // a-z, _ - . +.
        int start = cursor;
        while (canRead() && peek() != ' ') skip();
        return string.substring(start, cursor);
    }

    // host: reads a whole number.
    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '+')) skip();
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw new CommandSyntaxException("Expected integer at position " + start + ": " + string);
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Invalid integer '" + number + "' at position " + start);
        }
    }
}
