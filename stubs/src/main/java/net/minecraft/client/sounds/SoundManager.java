// Stand-in for Minecraft's SoundManager: keeps the sounds "playing" (there is no audio here), written from the mod's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    public final List<SoundInstance> playing = new ArrayList<>();

    public void stop(ResourceLocation id, SoundSource source) {
        playing.removeIf(s -> (id == null || id.equals(s.getLocation())) && (source == null || source == s.getSource()));
    }
}
