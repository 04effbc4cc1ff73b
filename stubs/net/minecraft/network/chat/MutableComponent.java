// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** A component that can be styled. */
public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

    @Nullable private final String text;
    @Nullable private final String key;
    private final Object[] args;
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent m_130940_(ChatFormatting format) { style.add(format); return this; } // withStyle
    public MutableComponent m_130944_(ChatFormatting... formats) { style.addAll(Arrays.asList(formats)); return this; } // withStyle

    public MutableComponent m_6881_() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.style.addAll(style);
        return c;
    }

    // host: the formats applied (colours and styles).
    public Set<ChatFormatting> formats() {
        return style;
    }

    // host: the translation key, or null for literal text.
    @Nullable public String key() {
        return key;
    }

    public String getString() {
        return text != null ? text : translate();
    }

    private String translate() {
        String pattern = Language.m_128107_().m_6834_(key);
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String r;
            if ("%".equals(m.group(2))) {
                r = "%";
            } else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index past the arguments gives an empty string here, and %d is filled in too;
                // in the game either one makes the template fail, and the translated text is then
                // shown without substitution.
                Object a = i < args.length ? args[i] : "";
                r = a instanceof Component c ? c.getString() : String.valueOf(a);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(r));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override public String toString() { return getString(); }
}
