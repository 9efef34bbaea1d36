// Stand-in for Minecraft's Advancement: parent, display title/description and criterion names, read from data.
package net.minecraft.advancements;

import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, Optional<Component> title, Optional<Component> description,
                          List<String> criteria, boolean announceChat) {
    public Advancement {
        criteria = List.copyOf(criteria);
    }
    /** Stand-in: as read from data; null parent/title/description when absent; announced when it has a display. */
    public Advancement(ResourceLocation parent, Component title, Component description, List<String> criteria) {
        this(Optional.ofNullable(parent), Optional.ofNullable(title), Optional.ofNullable(description), criteria, title != null);
    }
    /** The chat name, "[Title]", when the advancement has a display. */
    public Optional<Component> name() {
        return title.map(t -> Component.literal("[").append(t).append("]"));
    }
}
