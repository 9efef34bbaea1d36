// Stand-in for Minecraft's LocalPlayer: the client's own player, reading its movement input each tick, written from the mod's calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public Input input = new Input();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, String name) {
        super(level, name);
        this.minecraft = minecraft;
    }

    /** The player's own tick on the client: reads the keys into its input and lets listeners change it; the server moves it. */
    @Override public void tick() {
        long w = minecraft.getWindow().getWindow();
        input.up = GLFW.glfwGetKey(w, GLFW.GLFW_KEY_W) == GLFW.GLFW_PRESS;
        input.down = GLFW.glfwGetKey(w, GLFW.GLFW_KEY_S) == GLFW.GLFW_PRESS;
        input.left = GLFW.glfwGetKey(w, GLFW.GLFW_KEY_A) == GLFW.GLFW_PRESS;
        input.right = GLFW.glfwGetKey(w, GLFW.GLFW_KEY_D) == GLFW.GLFW_PRESS;
        input.jumping = GLFW.glfwGetKey(w, GLFW.GLFW_KEY_SPACE) == GLFW.GLFW_PRESS;
        input.shiftKeyDown = GLFW.glfwGetKey(w, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS;
        if (forceForward) input.up = true;
        input.tick(input.shiftKeyDown, 0.3f);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        tickCount++;
    }

    /** Stand-in: holds the forward key down (-Dstandin.holdForward=true), for trying the movement freeze without a keyboard. */
    public boolean forceForward = Boolean.getBoolean("standin.holdForward");
}
