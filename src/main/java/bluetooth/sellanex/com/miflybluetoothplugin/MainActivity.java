/*
 * Bridges a Unity scene to Bluetooth Low Energy through one static BluetoothClient. Unity calls
 * the public methods to switch the adapter, scan and connect, and results come back as
 * UnitySendMessage calls to the BlueToothController object. A scan reports each newly seen device
 * that passes the name filter once, by name and MAC. BluetoothConnect stores the MAC in devicemac,
 * which GetConnectStatus later reads, then subscribes to notifications; each payload is
 * AES-decrypted and sent to Unity as a hex string. mClient must be built by onCreate or Init
 * before any other call.
 */
package bluetooth.sellanex.com.miflybluetoothplugin;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Formatter;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MainActivity extends UnityPlayerActivity {

    private static final byte[] AES_KEY = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * Addresses already reported; deviceIndex is the next free slot. Neither is reset between
     * scans, so a device reported in an earlier scan stays suppressed in later ones.
     */
    String[] deviceAddress = new String[100];
    int deviceIndex = 0;
    boolean deviceNameIsRepeat = false;
    String devicemac = "";
    public static BluetoothClient mClient;
    public static BleConnectOptions options;

    private UUID mService;
    private UUID mCharacter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClient = new BluetoothClient(getApplicationContext());
    }

    /**
     * Replaces the client built in onCreate with one made from the given Context; mClient is
     * static, so every instance shares the replacement.
     */
    public void Init(Context common){
        mClient = new BluetoothClient(common);
    }

    public void OpenBluetooth(){
        mClient.openBluetooth();
    }

    public void CloseBluetooth(){
        mClient.closeBluetooth();
    }

    public boolean IsBluetoothOpen(){
        return mClient.isBluetoothOpened();
    }

    public int GetConnectStatus(){
        // Reads the MAC from the last BluetoothConnect; before any connect it passes an empty
        // string.
        return mClient.getConnectStatus(devicemac);
    }

    static SearchRequest request;
    public void ScanBluetoothDevice(){
        // Searches for BLE devices only, for the 5000 ms given to the builder.
        request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(5000).build();
        mClient.search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
            }
            @Override
            public void onDeviceFounded(SearchResult device) {
                Log.d("DeviceFound",device.getAddress());
                // Skip devices already reported and devices not named "GY Tech"
                deviceNameIsRepeat = false;
                // The flag is never cleared inside the loop, so one match is enough; unfilled
                // slots hold null, and equals against null is false, so they never match.
                for (int i = 0; i < 99; i++)
                {
                    if (device.getAddress().equals(deviceAddress[i]) || !device.getName().equals("GY Tech"))
                    {
                        deviceNameIsRepeat = true;
                    }
                }
                // An address equal to the literal string "NULL" is also rejected.
                if (!deviceNameIsRepeat && !device.getAddress().equals("NULL"))
                {
                    deviceAddress[deviceIndex] = device.getAddress();
                    deviceIndex++;
                    Log.d("deviceIndex",String.valueOf(deviceIndex));
                    // Name and MAC go out as two separate messages, so the Unity side has to pair
                    // them by their order.
                    UnityPlayer.UnitySendMessage("BlueToothController", "GetScanBluetoothName", device.getName());
                    UnityPlayer.UnitySendMessage("BlueToothController", "GetScanBluetoothMac", device.getAddress());
                }
            }
            @Override
            public void onSearchStopped() {

            }
            @Override
            public void onSearchCanceled() {

            }
        });
    }

    public void ScanBluetoothDeviceStop() {
        mClient.stopSearch();
    }

    public void BluetoothConnect(final String mac){
        devicemac = mac;
        mService = UUID.fromString("89a51dd8-41c2-11e7-9598-0800200c9a66");
        mCharacter =  UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

        // Allows 3 connect retries with a 20000 ms timeout, and 3 service discovery retries with a
        // 10000 ms timeout.
        options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(20000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(10000).build();

        mClient.connect(mac, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile profile) {
            }
        });

        // Notification is requested right after connect is issued, without waiting for the connect
        // callback; both callbacks ignore their result codes.
        mClient.notify(mac,mService,mCharacter,new BleNotifyResponse() {
            @Override
            public void onResponse(int code) {
            }
            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                // With NoPadding, a payload whose length is not a multiple of 16 makes doFinal
                // throw; the exception is printed and that notification is dropped.
                try {
                    UnityPlayer.UnitySendMessage("BlueToothController", "BlueToothMessage",
                            BytetohexString(decrypt(AES_KEY, value)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
            }
        });
    }

    private static byte[] decrypt(byte[] key, byte[] src)
            throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // ECB with NoPadding decrypts each 16-byte block on its own and returns exactly as many
        // bytes as it receives.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(src);
    }

    /**
     * Writes each byte as 0x plus two uppercase hex digits, with a colon between bytes, e.g.
     * {0x0A, (byte) 0xFF} gives "0x0A:0xFF"; an empty array gives "". Each byte takes five
     * characters, so the builder grows past its initial capacity.
     */
    private static String BytetohexString(byte[] b) {
        int len = b.length;
        int i;
        StringBuilder sb = new StringBuilder(b.length * 3);
        Formatter formatter = new Formatter(sb);
        for (i = 0; i < len; i++) {
            if (i < len - 1)
                formatter.format("0x%02X:", b[i]);
            else
                formatter.format("0x%02X", b[i]);
        }
        formatter.close();
        return sb.toString();
    }
}
