// Stand-in for Minecraft's SimpleSoundInstance: one sound to play, as the client makes it from what the server sends.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;

    public SimpleSoundInstance(ResourceLocation location, SoundSource source) {
        this.location = location;
        this.source = source;
    }

    @Override public ResourceLocation getLocation() { return location; }
    @Override public SoundSource getSource() { return source; }
}
