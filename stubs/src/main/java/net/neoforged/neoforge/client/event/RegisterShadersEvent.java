// Stand-in for NeoForge's RegisterShadersEvent: hands shaders built by the mod back to it, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;

public class RegisterShadersEvent extends Event {
    /** Every shader registered, for the client's status. */
    public static final List<ShaderInstance> SHADERS = new ArrayList<>();
    private final ResourceProvider provider;

    public RegisterShadersEvent(ResourceProvider provider) { this.provider = provider; }
    public ResourceProvider getResourceProvider() { return provider; }
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        SHADERS.add(shader);
        onLoaded.accept(shader);
    }
}
