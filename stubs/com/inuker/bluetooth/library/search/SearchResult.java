// Replaces BluetoothKit.
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

public class SearchResult {

    private final BluetoothDevice device;

    public SearchResult(BluetoothDevice device) {
        this.device = device;
    }

    public String getName() {
        return device.getName() == null ? "NULL" : device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }
}
