// Stand-in for Minecraft's SoundManager: keeps the sounds "playing" (there is no audio here), written from the mod's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    public final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        PlaySoundEvent e = NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound));
        if (e.getSound() != null) playing.add(e.getSound());
    }

    public void stop(ResourceLocation id, SoundSource source) {
        playing.removeIf(s -> (id == null || id.equals(s.getLocation())) && (source == null || source == s.getSource()));
    }

    public void stop() { playing.clear(); }
}
