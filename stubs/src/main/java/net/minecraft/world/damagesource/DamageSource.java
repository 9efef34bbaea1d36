// Stand-in for Minecraft's DamageSource: a damage type plus who caused it, with its death message, written from the mod's calls.
package net.minecraft.world.damagesource;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

/**
 * Builds death messages from a damage type, a causing entity and the victim.
 */
public class DamageSource {
    /** English for the host's own built-in types, used when no lang file names them. */
    private static final Map<String, String> HOST_TEXT = Map.ofEntries(
            Map.entry("death.attack.generic", "%1$s died"), Map.entry("death.attack.generic.player", "%1$s died because of %2$s"),
            Map.entry("death.attack.genericKill", "%1$s was killed"), Map.entry("death.attack.onFire", "%1$s burned to death"),
            Map.entry("death.attack.onFire.player", "%1$s burned to death fighting %2$s"),
            Map.entry("death.attack.inFire", "%1$s burned to death"), Map.entry("death.attack.fall", "%1$s fell to their death"),
            Map.entry("death.attack.freeze", "%1$s froze to death"), Map.entry("death.attack.magic", "%1$s was killed by magic"),
            Map.entry("death.attack.magic.player", "%1$s was killed by magic fighting %2$s"),
            Map.entry("death.attack.outOfWorld", "%1$s fell out of the world"),
            Map.entry("death.attack.arrow", "%1$s was shot"),
            Map.entry("death.attack.arrow.player", "%1$s was shot by %2$s"), Map.entry("death.attack.explosion", "%1$s blew up"),
            Map.entry("death.attack.explosion.player", "%1$s was blown up by %2$s"));

    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity;

    /**
     * Unlike Minecraft, which keeps the direct entity for getDirectEntity, this stub drops it.
     */
    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }
    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null); }

    public String getMsgId() { return type.value().msgId(); }
    @Nullable public Entity getEntity() { return causingEntity; }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }

    /**
     * Unlike Minecraft, this stub picks the ".player" key whenever there is a causer or kill
     * credit and that key is known, and it has no ".item" variant.
     */
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String key = "death.attack." + getMsgId();
        Entity killer = causingEntity != null ? causingEntity : victim.getKillCredit();
        if (killer != null && (inLang(key + ".player") || HOST_TEXT.containsKey(key + ".player")))
            return text(key + ".player", victim.getDisplayName(), killer.getDisplayName());
        return text(key, victim.getDisplayName());
    }

    private static boolean inLang(String key) { return !Language.getInstance().getOrDefault(key).equals(key); }

    private static Component text(String key, Component... args) {
        String host = HOST_TEXT.get(key);
        if (host != null && !inLang(key))
            return Component.literal(String.format(host, java.util.Arrays.stream(args).map(Component::getString).toArray()));
        return Component.translatable(key, (Object[]) args);
    }

    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
