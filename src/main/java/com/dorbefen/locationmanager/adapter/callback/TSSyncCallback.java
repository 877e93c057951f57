/*
 * Either method may run on the sync executor's thread, or on the caller's thread when no server
 * url is set.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

/**
 * Told how a sync of the stored locations ended.
 */
public interface TSSyncCallback {
    void onSuccess(List<LocationModel> locations);

    void onFailure(String error);
}
