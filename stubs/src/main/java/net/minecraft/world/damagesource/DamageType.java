// Stand-in for Minecraft's DamageType: a kind of damage, read from data/<ns>/damage_type/*.json, written from the mod's calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {}
