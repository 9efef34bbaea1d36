// Stand-in for Minecraft's Component: chat/tooltip text, literal or translated through Language.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The text of this component alone, without siblings. */
    String contentsString();
    List<Component> getSiblings();

    default String getString() {
        StringBuilder sb = new StringBuilder(contentsString());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent empty() { return literal(""); }
    static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
}
