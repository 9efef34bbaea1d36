// Stand-in for Minecraft's ServerAdvancementManager: the advancements the server loaded, by id, written from the mod's calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
    /** Stand-in: the loader adds each advancement it reads from data/<ns>/advancement. */
    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); }
}
