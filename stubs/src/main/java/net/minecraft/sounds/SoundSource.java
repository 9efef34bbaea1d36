// Stand-in for Minecraft's SoundSource: the volume categories a sound plays under.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER("master"), MUSIC("music"), RECORDS("record"), WEATHER("weather"), BLOCKS("block"), HOSTILE("hostile"),
    NEUTRAL("neutral"), PLAYERS("player"), AMBIENT("ambient");

    private final String name;
    SoundSource(String name) { this.name = name; }
}
