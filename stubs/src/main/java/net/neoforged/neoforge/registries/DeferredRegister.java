// Stand-in for NeoForge's DeferredRegister: collects entries and registers them when the loader fires its RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean seen;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> sup) {
        return register(name, id -> sup.get());
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Function<ResourceLocation, ? extends I> func) {
        if (seen) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        DeferredHolder<T, I> holder = DeferredHolder.create(registryKey, id);
        entries.put(holder, () -> func.apply(id));
        return holder;
    }

    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, this::onRegister);
    }

    @SuppressWarnings("unchecked")
    private void onRegister(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        seen = true;
        // This stub writes each entry straight into the registry found through BuiltInRegistries,
        // while NeoForge's DeferredRegister hands its entries to RegisterEvent's register method.
        Registry<T> registry = BuiltInRegistries.lookup(registryKey);
        if (registry == null) throw new IllegalStateException("No registry " + registryKey.location());
        for (var e : entries.entrySet()) {
            T made = e.getValue().get();
            Registry.register(registry, e.getKey().getId(), made);
            ((DeferredHolder<T, T>) e.getKey()).bind(made);
        }
    }
}
