// Replaces BluetoothKit.
package com.inuker.bluetooth.library.search;

public class SearchRequest {

    private int duration;

    public int getDuration() {
        return duration;
    }

    public static class Builder {

        private final SearchRequest request = new SearchRequest();

        public Builder searchBluetoothLeDevice(int duration) {
            // Overwrites the duration; BluetoothKit queues one task per call.
            request.duration = duration;
            return this;
        }

        public SearchRequest build() {
            return request;
        }
    }
}
