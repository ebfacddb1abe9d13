/*
 * Runs one whole session of MainActivity under Robolectric: power on, scan, connect, receive one
 * notification, power off. Fake scan results and GATT events are pushed in through Robolectric
 * shadows. The stubbed BluetoothClient turns them into activity callbacks, and the UnityPlayer
 * stub logs each message under the "Unity" tag. The test then checks the joined log text and the
 * adapter state.
 */
package bluetooth.sellanex.com.miflybluetoothplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigInteger;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void playsTheGamesSession() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        activity.OpenBluetooth();
        assertTrue(activity.IsBluetoothOpen());
        activity.ScanBluetoothDevice();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (String advertisement : new String[] {"A GY Tech", "B Other", "A GY Tech", "C GY Tech"}) {
            // The first character picks the MAC and the rest is the name, so "A GY Tech" becomes
            // 00:00:00:00:00:0A named "GY Tech". The list repeats A to cover duplicates and
            // includes B with another name.
            BluetoothDevice device = adapter.getRemoteDevice("00:00:00:00:00:0" + advertisement.charAt(0));
            shadowOf(device).setName(advertisement.substring(2));
            // Feeds the callback that the activity's scan registered through the stub; the
            // ScanResult has no scan record, an RSSI of 0 and a timestamp of 0.
            scanner.getScanCallbacks().iterator().next().onScanResult(0, new ScanResult(device, null, 0, 0));
        }
        // Advancing 5 seconds runs the stub's delayed search timeout, which stops the scan. The
        // assertion below holds only if the activity's scan duration is at most 5 seconds.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(scanner.getScanCallbacks().isEmpty());
        // A second scan that is stopped at once must also unregister its callback, before any
        // timeout runs.
        activity.ScanBluetoothDevice();
        activity.ScanBluetoothDeviceStop();
        assertTrue(scanner.getScanCallbacks().isEmpty());

        String mac = "00:00:00:00:00:0A";
        activity.BluetoothConnect(mac);
        // Takes the GATT that the stub's connectGatt call created for this device.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("89a51dd8-41c2-11e7-9598-0800200c9a66"), 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), 0, 0);
        service.addCharacteristic(characteristic);
        // These must be registered before the connection, because the stub looks up this service
        // and characteristic by UUID as soon as services are discovered.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // Before any state change the stub reports its default, disconnected.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, activity.GetConnectStatus());
        shadowOf(gatt).notifyConnection(mac);
        assertEquals(BluetoothProfile.STATE_CONNECTED, activity.GetConnectStatus());
        // The 32 hex digits give 16 bytes, with no extra sign byte because the first byte is 0x66,
        // below 0x80.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, new BigInteger("66e94bd4ef8a2c3b884cfa59ca342b2e", 16).toByteArray());

        String found = "BlueToothController.GetScanBluetoothName(GY Tech)BlueToothController.GetScanBluetoothMac(00:00:00:00:00:0%s)";
        // Only A and C appear, each once and name before MAC; B and the repeated A leave no trace.
        // The notification must log sixteen colon-joined hex entries.
        assertEquals(String.format(found, "A") + String.format(found, "C")
                + "BlueToothController.BlueToothMessage(" + String.join(":", Collections.nCopies(16, "0x00")) + ")",
                ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.joining()));
        activity.CloseBluetooth();
        assertFalse(activity.IsBluetoothOpen());
    }
}
