// Stand-in for Minecraft's DeltaTracker: the fraction of a tick a frame is drawn at, written from the mod's calls.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);

    /** A tracker that always reports the same partial tick. */
    static DeltaTracker of(float partial) {
        return ignoreFrozen -> partial;
    }
}
