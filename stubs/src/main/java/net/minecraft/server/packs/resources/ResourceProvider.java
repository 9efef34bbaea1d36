// Stand-in for Minecraft's ResourceProvider: opens a resource by location (the client's assets come from the classpath), written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    /** Opens the resource, or throws FileNotFoundException when it is absent. */
    InputStream open(ResourceLocation location) throws IOException;

    /** Stand-in: assets/<namespace>/<path> on the classpath. */
    ResourceProvider CLASSPATH = location -> {
        String name = "assets/" + location.getNamespace() + "/" + location.getPath();
        InputStream in = ResourceProvider.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new FileNotFoundException(name);
        return in;
    };
}
