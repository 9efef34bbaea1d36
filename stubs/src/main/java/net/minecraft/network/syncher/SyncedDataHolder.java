// Stand-in for Minecraft's SyncedDataHolder: what owns a SynchedEntityData and hears its changes, written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
    void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values);
}
