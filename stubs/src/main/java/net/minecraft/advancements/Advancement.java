// Stand-in for Minecraft's Advancement: display title and criterion names, read from data.
package net.minecraft.advancements;

import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;

public record Advancement(Optional<Component> title, List<String> criteria, boolean announceChat) {
    public Advancement {
        criteria = List.copyOf(criteria);
    }
    /** Stand-in: as read from data; null title when absent; announced when it has a display. */
    public Advancement(Component title, List<String> criteria) {
        this(Optional.ofNullable(title), criteria, title != null);
    }
    /** The chat name, "[Title]", when the advancement has a display. */
    public Optional<Component> name() {
        return title.map(t -> Component.literal("[").append(t).append("]"));
    }
}
