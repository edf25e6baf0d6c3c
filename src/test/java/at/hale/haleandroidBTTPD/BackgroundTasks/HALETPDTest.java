package at.hale.haleandroidBTTPD.BackgroundTasks;

import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standins.BluetoothPeers;
import standins.HalePrinter;

@RunWith(RobolectricTestRunner.class)
public class HALETPDTest {

    private static final String ADDRESS = "00:06:66:4A:33:44";

    @Test
    public void printerConnects() throws Exception {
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
}
