// Stand-in for Minecraft's SynchedEntityData: an entity's synced values, defined through a Builder, written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final Map<Class<?>, AtomicInteger> NEXT_ID = new IdentityHashMap<>();
    private final SyncedDataHolder entity;
    private final Map<Integer, DataItem<?>> items;
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder entity, Map<Integer, DataItem<?>> items) {
        this.entity = entity;
        this.items = items;
    }

    /** Ids are numbered per class, continuing from the superclass's last id. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        // No upper limit is applied; Minecraft rejects ids above 254.
        return new EntityDataAccessor<>(counter(owner).getAndIncrement(), serializer);
    }

    private static AtomicInteger counter(Class<?> c) {
        AtomicInteger n = NEXT_ID.get(c);
        if (n == null) {
            Class<?> sup = c.getSuperclass();
            n = new AtomicInteger(sup != null && SyncedDataHolder.class.isAssignableFrom(sup) ? counter(sup).get() : 0);
            NEXT_ID.put(c, n);
        }
        return n;
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<T> item = (DataItem<T>) items.get(key.id());
        if (item == null) throw new IllegalArgumentException("Data value id not defined: " + key.id());
        return item;
    }

    public <T> T get(EntityDataAccessor<T> key) { return item(key).value; }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        if (force || !java.util.Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            entity.onSyncedDataUpdated(key);
        }
    }

    /** The changed values since the last pack, as a network update would carry them. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) if (item.dirty) { item.dirty = false; out.add(item.value()); }
        dirty = false;
        return out;
    }

    /** Every value that differs from its default, as an entity's spawn would carry them. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) if (!java.util.Objects.equals(item.value, item.initial)) out.add(item.value());
        return out.isEmpty() ? null : out;
    }

    /** Applies values received from the other side and tells the holder about each. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            DataItem item = items.get(v.id());
            if (item == null) continue;
            // Taken without checking serializers; Minecraft throws when a received value's
            // serializer differs from the defined one.
            item.value = v.value();
            entity.onSyncedDataUpdated(item.accessor);
        }
        entity.onSyncedDataUpdated(values);
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;
        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.initial = value; this.value = value; }
        DataValue<T> value() { return new DataValue<>(accessor.id(), accessor.serializer().copy(value)); }
    }

    /**
     * Carries no serializer, unlike Minecraft's DataValue.
     */
    public record DataValue<T>(int id, T value) {}

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> items = new LinkedHashMap<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (items.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id());
            items.put(key.id(), new DataItem<>(key, value));
            return this;
        }

        /**
         * Builds even if some id below the last defined one has no entry; Minecraft's builder
         * throws for any undefined id.
         */
        public SynchedEntityData build() { return new SynchedEntityData(entity, items); }
    }
}
