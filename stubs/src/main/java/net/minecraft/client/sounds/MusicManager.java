// Stand-in for Minecraft's MusicManager: tracks whether music is on (there is no audio here), written from the mod's calls.
package net.minecraft.client.sounds;

public class MusicManager {

    public void stopPlaying() {}
}
