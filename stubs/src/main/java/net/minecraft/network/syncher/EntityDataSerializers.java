// Stand-in for Minecraft's EntityDataSerializers: the kinds of synced entity values the mod defines, written from the mod's calls.
package net.minecraft.network.syncher;

import net.minecraft.nbt.CompoundTag;
import org.joml.Vector3f;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = v -> v;
    public static final EntityDataSerializer<Float> FLOAT = v -> v;
    public static final EntityDataSerializer<Boolean> BOOLEAN = v -> v;
    public static final EntityDataSerializer<Byte> BYTE = v -> v;
    public static final EntityDataSerializer<Vector3f> VECTOR3 = v -> new Vector3f(v);
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = CompoundTag::copy;
    private EntityDataSerializers() {}
}
