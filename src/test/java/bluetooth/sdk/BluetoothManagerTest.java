/*
 * Robolectric test that pairs an EscPosPrinter peer and connects BluetoothManager to it. It sends
 * a Cp1250 line as a hex string followed by a status request, then polls for up to five seconds
 * for IsPrinterReady. Finally it compares every byte the printer received.
 */
package bluetooth.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.BluetoothPeers;
import standins.EscPosPrinter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void printerReceivesHexDecodedDataAndAnswersStatus() throws Exception {
        EscPosPrinter printer = new EscPosPrinter();
        BluetoothPeers.pair(ADDRESS, "Printer", printer);
        BluetoothManager manager = new BluetoothManager();
        manager.setServerAddress(ADDRESS);
        manager.ConnectServer();
        byte[] line = "Cena jízdy".getBytes("Cp1250");
        manager.SendData(Util.byte2HexStr(line) + " 0A");
        manager.CheckState();
        for (long end = System.currentTimeMillis() + 5000; !manager.IsPrinterReady() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(manager.IsPrinterReady());
        // The expected bytes are the Cp1250 text, the 0x0A appended in the hex string, and then 10
        // 04 05, which follow CheckState.
        byte[] expected = new byte[line.length + 4];
        System.arraycopy(line, 0, expected, 0, line.length);
        System.arraycopy(new byte[] {0x0A, 0x10, 0x04, 0x05}, 0, expected, line.length, 4);
        assertArrayEquals(expected, printer.received());
        manager.shutdownClient();
    }
}
