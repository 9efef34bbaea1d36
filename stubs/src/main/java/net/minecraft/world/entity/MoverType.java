// Stand-in for Minecraft's MoverType: what is moving an entity, written from the host's needs.
package net.minecraft.world.entity;

public enum MoverType { SELF }
