// Stand-in for Minecraft's Options: the client's settings the mod reads and sets, written from the mod's calls.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;

public class Options {
    public boolean hideGui;
    public boolean pauseOnLostFocus = true;
    private final OptionInstance<Integer> fov = new OptionInstance<>("fov", 70);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("renderDistance", 12);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>("maxFps", 120);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>("enableVsync", true);
    private final OptionInstance<Boolean> fullscreen = new OptionInstance<>("fullscreen", false);
    private final Map<SoundSource, OptionInstance<Double>> volumes = new EnumMap<>(SoundSource.class);

    public OptionInstance<Integer> fov() { return fov; }
    /**
     * Returns the stored option alone; Minecraft's version caps it by the render distance the
     * server sends, when one is set.
     */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<Boolean> enableVsync() { return enableVsync; }
    public OptionInstance<Boolean> fullscreen() { return fullscreen; }
    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return volumes.computeIfAbsent(source, s -> new OptionInstance<>("soundCategory_" + s.name().toLowerCase(), 1.0));
    }
}
