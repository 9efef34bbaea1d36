// Stand-in for Minecraft's MobEffectCategory: whether an effect helps or harms, written from the mod's calls.
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL }
