/*
 * Robolectric tests for HALETPD and PrintJob, using a printer peer paired through BluetoothPeers.
 * Two tests wait for the TPDConnected callback through a latch. The second also counts the
 * connections the peer serves, to check that a discovery broadcast sent mid-connect adds none. The
 * last test checks the character codes PrintJob produces for a short string.
 */
package at.hale.haleandroidBTTPD.BackgroundTasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standins.BluetoothPeers;
import standins.HalePrinter;

@RunWith(RobolectricTestRunner.class)
public class HALETPDTest {

    private static final String ADDRESS = "00:06:66:4A:33:44";

    @Test
    public void printerConnects() throws Exception {
        // The latch is counted down by TPDConnected, and await blocks the test thread for up to
        // five seconds waiting for it.
        final CountDownLatch connected = new CountDownLatch(1);
        // the printer comes into reach after the listener is registered, so no event is missed
        HALETPD tpd = new HALETPD(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS),
                RuntimeEnvironment.getApplication());
        tpd.addListener(new ITPDListener() {
            public void TPDConnected() { connected.countDown(); }
            public void TPDDisconnected() { }
            public void jobComplededEvent(PrintJob job) { }
            public void jobErrorEvent(PrintJob job, JobError error) { }
        });
        BluetoothPeers.pair(ADDRESS, "HALE TPD", new HalePrinter());
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        assertTrue(tpd.isConnected());
        tpd.disconnect();
    }

    @Test
    public void discoveryDuringConnectStartsNoSecondConnect() throws Exception {
        final AtomicInteger sockets = new AtomicInteger();
        final CountDownLatch connected = new CountDownLatch(1);
        // Each connection the peer serves bumps the counter before a HalePrinter handles it, so a
        // second connect attempt would show as a count of 2.
        BluetoothDevice device = BluetoothPeers.pair(ADDRESS, "HALE TPD", (fromApp, toApp) -> {
            sockets.incrementAndGet();
            new HalePrinter().serve(fromApp, toApp);
        });
        HALETPD tpd = new HALETPD(device, RuntimeEnvironment.getApplication());
        tpd.addListener(new ITPDListener() {
            public void TPDConnected() { connected.countDown(); }
            public void TPDDisconnected() { }
            public void jobComplededEvent(PrintJob job) { }
            public void jobErrorEvent(PrintJob job, JobError error) { }
        });
        // Polls every 5 ms for up to five seconds until the first connection reaches the peer, so
        // that the ACTION_FOUND broadcast below overlaps it.
        for (long end = System.currentTimeMillis() + 5000; sockets.get() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        // discovery reports the printer while the first connect is still under way
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Runs the queued broadcast delivery on the main looper, so HALETPD's receiver has seen
        // ACTION_FOUND before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        // Exactly one served connection shows that the discovery event started no further connect.
        assertEquals(1, sockets.get());
        tpd.disconnect();
    }

    @Test
    public void atSignAndCapitalOWithTildeMapToTheirCodes() {
        PrintJob job = new PrintJob();
        // With append space set to 0, the printable list holds only the character codes and
        // nothing after them.
        job.SetAppendSpace(0);
        job.printString("a@\u00d5");
        Object[] codes = job.toPrintable(null).toArray();
        // 'a' and '@' keep their ASCII values 0x61 and 0x40, while U+00D5 becomes 0xE5 rather than
        // its Unicode value 0xD5.
        assertArrayEquals(new Object[] {0x61, 0x40, 0xE5}, codes);
    }
}
