// Stand-in for Minecraft's SoundManager: keeps the sounds "playing" (there is no audio here), written from the mod's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    public final List<SoundInstance> playing = new ArrayList<>();
    /** Stand-in counter: sounds played, keyed by id (for the console's /status). */
    public final Map<String, Integer> played = new LinkedHashMap<>();

    /** Plays the sound PlaySoundEvent leaves (none when a listener set it to null). */
    public void play(SoundInstance sound) {
        sound = NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound)).getSound();
        if (sound == null) return;
        playing.add(sound);
        played.merge(sound.getLocation().toString(), 1, Integer::sum);
    }

    public void stop(ResourceLocation id, SoundSource source) {
        playing.removeIf(s -> (id == null || id.equals(s.getLocation())) && (source == null || source == s.getSource()));
    }
}
