// Stand-in for Minecraft's Input: the local player's movement keys for one tick, written from the mod's calls.
package net.minecraft.client.player;

public class Input {
    public float leftImpulse, forwardImpulse;
    public boolean up, down, left, right, jumping, shiftKeyDown;

    /** Turns the pressed keys into impulses, as the keyboard input does. */
    public void tick(boolean slow, float slowFactor) {
        forwardImpulse = up == down ? 0f : up ? 1f : -1f;
        leftImpulse = left == right ? 0f : left ? 1f : -1f;
        if (slow) { forwardImpulse *= slowFactor; leftImpulse *= slowFactor; }
    }

    @Override public String toString() {
        return "forward=" + forwardImpulse + " left=" + leftImpulse + " jumping=" + jumping + " sneaking=" + shiftKeyDown;
    }
}
