// Stand-in for Minecraft's MutableComponent: a Component with siblings, translated and formatted with its args.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import net.minecraft.locale.Language;

/**
 * Has no Style, which Minecraft's version also compares in equals.
 */
public class MutableComponent implements Component {
    private final String literal, key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    @Override public String contentsString() {
        if (literal != null) return literal;
        String format = Language.getInstance().getOrDefault(key, key);
        return format(format, args);
    }

    /** %s, %d and %n$s take the args in turn (Components as their text); %% is a percent sign. */
    static String format(String format, Object[] args) {
        // Unlike Minecraft, which accepts only %s and %% and shows the raw text on any other
        // placeholder or a missing argument, this also fills %d and drops missing ones.
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) { out.append(c); continue; }
            int j = i + 1, index = -1;
            while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
            if (j > i + 1 && j < format.length() && format.charAt(j) == '$') { index = Integer.parseInt(format.substring(i + 1, j)) - 1; j++; }
            else j = i + 1;
            char t = j < format.length() ? format.charAt(j) : 0;
            if (t == '%' && index < 0) { out.append('%'); i = j; continue; }
            if (t != 's' && t != 'd') { out.append(c); continue; }
            int at = index >= 0 ? index : next++;
            if (at < args.length) out.append(args[at] instanceof Component comp ? comp.getString() : String.valueOf(args[at]));
            i = j;
        }
        return out.toString();
    }

    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(literal, m.literal) && Objects.equals(key, m.key)
                && Arrays.equals(args, m.args) && siblings.equals(m.siblings);
    }
    @Override public int hashCode() { return Objects.hash(literal, key, Arrays.hashCode(args), siblings); }
    @Override public String toString() { return getString(); }
}
