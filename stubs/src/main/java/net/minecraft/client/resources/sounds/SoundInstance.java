// Stand-in for Minecraft's SoundInstance: a sound about to be played, written from the mod's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation getLocation();
    SoundSource getSource();
}
