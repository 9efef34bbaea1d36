// Stand-in for Minecraft's PlayerAdvancements: one player's progress per advancement; completing one is announced, written from the mod's calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

public class PlayerAdvancements {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();

    public PlayerAdvancements(MinecraftServer server, ServerPlayer player) { this.server = server; this.player = player; }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a.value()));
    }

    /** Grants one criterion; when that completes the advancement, it is announced to everyone (if it has a title and the rule allows). */
    public boolean award(AdvancementHolder advancement, String criterion) {
        AdvancementProgress p = getOrStartProgress(advancement);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        if (!wasDone && p.isDone() && advancement.value().announceChat()
                && server.getGameRules().getBoolean(GameRules.RULE_ANNOUNCE_ADVANCEMENTS)) {
            advancement.value().name().ifPresent(name -> server.getPlayerList().broadcastSystemMessage(
                    Component.literal(player.getScoreboardName() + " has made the advancement ").append(name), false));
        }
        return true;
    }
}
