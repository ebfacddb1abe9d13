// Replaces BluetoothKit.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothClient {

    private final Context mContext;
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Integer> mStates = new HashMap<>();
    private ScanCallback mScanCallback;
    private Runnable mSearchTimeout;
    private UUID mService;
    private UUID mCharacter;
    private BleNotifyResponse mNotifyResponse;

    public BluetoothClient(Context context) {
        mContext = context;
    }

    public void openBluetooth() {
        mAdapter.enable();
    }

    public void closeBluetooth() {
        mAdapter.disable();
    }

    public boolean isBluetoothOpened() {
        return mAdapter.isEnabled();
    }

    public int getConnectStatus(String mac) {
        return mStates.getOrDefault(mac, BluetoothProfile.STATE_DISCONNECTED);
    }

    public void search(SearchRequest request, final SearchResponse response) {
        response.onSearchStarted();
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                response.onDeviceFounded(new SearchResult(result.getDevice()));
            }
        };
        mAdapter.getBluetoothLeScanner().startScan(mScanCallback);
        mSearchTimeout = () -> {
            stopSearch();
            response.onSearchStopped();
        };
        mHandler.postDelayed(mSearchTimeout, request.getDuration());
    }

    public void stopSearch() {
        mAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        mHandler.removeCallbacks(mSearchTimeout);
    }

    /**
     * The options are ignored and a single attempt is made, unlike BluetoothKit, which applies its
     * retry and timeout settings.
     */
    public void connect(String mac, BleConnectOptions options, final BleConnectResponse response) {
        mAdapter.getRemoteDevice(mac).connectGatt(mContext, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                mStates.put(gatt.getDevice().getAddress(), newState);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Always passes an empty profile, whereas BluetoothKit reports the discovered
                // services.
                response.onResponse(status, new BleGattProfile());
                BluetoothGattCharacteristic characteristic = gatt.getService(mService).getCharacteristic(mCharacter);
                mNotifyResponse.onResponse(gatt.setCharacteristicNotification(characteristic, true) ? 0 : -1);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                mNotifyResponse.onNotify(mService, mCharacter, value);
            }
        });
    }

    /**
     * Only records the target here; notifications are enabled after service discovery.
     * BluetoothKit instead enables them when notify is called and then replies.
     */
    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        mService = service;
        mCharacter = character;
        mNotifyResponse = response;
    }
}
