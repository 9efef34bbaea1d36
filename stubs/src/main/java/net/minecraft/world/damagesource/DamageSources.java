// Stand-in for Minecraft's DamageSources: makers of the common damage sources, written from the host's needs.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

public class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess access) { this.types = access.registryOrThrow(Registries.DAMAGE_TYPE); }

    /** The host's built-in types are added to the damage-type registry the first time they are asked for. */
    private Holder<DamageType> holder(ResourceKey<DamageType> key, String msgId) {
        // A missing type is registered here on first request; in Minecraft, damage types come from
        // data packs and the registry is already frozen, so nothing is added at this point.
        if (!types.containsKey(key.location())) Registry.register(types, key.location(), new DamageType(msgId));
        return types.getHolderOrThrow(key);
    }

    public DamageSource generic() { return new DamageSource(holder(DamageTypes.GENERIC, "generic")); }
    public DamageSource genericKill() { return new DamageSource(holder(DamageTypes.GENERIC_KILL, "genericKill")); }
    public DamageSource onFire() { return new DamageSource(holder(DamageTypes.ON_FIRE, "onFire")); }
    public DamageSource freeze() { return new DamageSource(holder(DamageTypes.FREEZE, "freeze")); }
    public DamageSource magic() { return new DamageSource(holder(DamageTypes.MAGIC, "magic")); }
    public DamageSource fellOutOfWorld() { return new DamageSource(holder(DamageTypes.FELL_OUT_OF_WORLD, "outOfWorld")); }
    public DamageSource arrow(Entity arrow, @Nullable Entity owner) { return new DamageSource(holder(DamageTypes.ARROW, "arrow"), arrow, owner); }
    public DamageSource explosion(@Nullable Entity source, @Nullable Entity owner) { return new DamageSource(holder(DamageTypes.EXPLOSION, "explosion"), source, owner); }
}
