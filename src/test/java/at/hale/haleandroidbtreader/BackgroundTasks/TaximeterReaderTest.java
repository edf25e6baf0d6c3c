/*
 * Robolectric tests for TaximeterReader and ConnectThread, using a taximeter peer paired through
 * BluetoothPeers. Before each test, connect registers a listener that feeds two latches and a
 * TripData queue, pairs the meter, and waits for TaximeterConnected; after each test, the reader
 * is disconnected. The tests push trip records, read and switch transmit power, or hang up from
 * the meter side. The last two tests open their own ConnectThread, and readerThreads counts live
 * ConnectedThread run loops by scanning the stacks of all threads.
 */
package at.hale.haleandroidbtreader.BackgroundTasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import at.hale.androidbtglobal.PowerSettings;
import at.hale.androidbtglobal.TripData;
import standins.BluetoothPeers;
import standins.HaleTaximeter;

@RunWith(RobolectricTestRunner.class)
public class TaximeterReaderTest {

    private static final String ADDRESS = "00:06:66:4A:11:22";

    private final HaleTaximeter meter = new HaleTaximeter();
    private final CountDownLatch connected = new CountDownLatch(1);
    private final CountDownLatch disconnected = new CountDownLatch(1);
    /**
     * Trips are added on the listener's thread and taken with a timed poll, so a test waits for a
     * trip instead of sleeping a fixed time.
     */
    private final BlockingQueue<TripData> trips = new LinkedBlockingQueue<>();
    private TaximeterReader reader;

    @Before
    public void connect() throws Exception {
        // the meter comes into reach after the listener is registered, so no event is missed
        reader = new TaximeterReader(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS),
                RuntimeEnvironment.getApplication(), TaximeterReader.BT_Module.ROVING);
        reader.addListener(new ITaximeter_Data_ReceiveListener() {
            public void versionReceivedEvent(String s) { }
            public void taximeterDataReceivedEvent(TripData trip) { trips.add(trip); }
            public void statusDataReceivedEvent(TaximeterStatus ts) { }
            public void TaximeterDisconnected() { disconnected.countDown(); }
            public void TaximeterConnected() { connected.countDown(); }
            public void TaximeterNotAvailable() { }
        });
        BluetoothPeers.pair(ADDRESS, "HALE taximeter", meter);
        assertTrue(connected.await(5, TimeUnit.SECONDS));
    }

    @After
    public void disconnect() {
        reader.disconnect();
    }

    @Test
    public void tripFromMeterArrivesAsTripData() throws Exception {
        // The arguments line up with the assertions below: trip 7 starting at 9:15 with counter
        // 123456, read back divided by ten as 12345.6, and ending at 23:59 with 123789, read as
        // 12378.9. The fares are 70000 total, 250 extras and 1390 for the trip. The flag 0x80
        // reads as EURO and not credit.
        assertTrue(meter.push(HaleTaximeter.tripRecord(7, 9, 15, 123456, 23, 59, 123789, 70000, 250, 1390, 0x80)));
        TripData trip = trips.poll(5, TimeUnit.SECONDS);
        assertNotNull(trip);
        assertTrue(trip.isValid());
        assertEquals(7, trip.getTripNumber());
        assertEquals(9, trip.getTripStartTime().hour);
        assertEquals(15, trip.getTripStartTime().minute);
        assertEquals(23, trip.getTripEndTime().hour);
        assertEquals(59, trip.getTripEndTime().minute);
        assertEquals(12345.6, trip.getTripStartDistance(), 1e-9);
        assertEquals(12378.9, trip.getTripEndDistance(), 1e-9);
        assertEquals(70000, trip.getTotalFaresWithoutExtras());
        assertEquals(250, trip.getExtrasOfTrip());
        assertEquals(1390, trip.getFareOfTrip());
        assertTrue(trip.isEURO());
        assertFalse(trip.isCreditTrip());
    }

    @Test
    public void recordWithBadCheckByteIsNotAValidTrip() throws Exception {
        byte[] record = HaleTaximeter.tripRecord(8, 10, 0, 100, 10, 30, 250, 500, 0, 500, 0);
        // Flipping the lowest bit of byte 21 breaks the record's check byte; the reader still
        // delivers a TripData, but marks it invalid.
        record[21] ^= 0x01;
        assertTrue(meter.push(record));
        TripData trip = trips.poll(5, TimeUnit.SECONDS);
        assertNotNull(trip);
        assertFalse(trip.isValid());
    }

    @Test
    public void transmitPowerIsReadAndSwitched() {
        // The meter reports High until it is changed; setBtPowerSettings returns true once Middle
        // is accepted, and a fresh read then returns Middle.
        assertEquals(PowerSettings.High, reader.getBtPowerSettings());
        assertTrue(reader.setBtPowerSettings(PowerSettings.Middle));
        assertEquals(PowerSettings.Middle, reader.getBtPowerSettings());
    }

    @Test
    public void tripDataSerializes() throws Exception {
        // ISO-8859-1 maps each byte value 0 to 255 to exactly one char, so the binary record
        // passes through the String unchanged.
        TripData trip = new TripData(new String(HaleTaximeter.tripRecord(7, 9, 15, 100, 9, 40, 250, 500, 0, 500, 0x80),
                StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing the trip out and reading it back through Java serialization checks that the
        // parsed fields survive the round trip.
        new ObjectOutputStream(bytes).writeObject(trip);
        TripData copy = (TripData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(7, copy.getTripNumber());
        assertEquals(500, copy.getFareOfTrip());
    }

    @Test
    public void unansweredPowerQueryGivesUnknown() {
        // With the GY command left unanswered, the power query receives no reply and yields
        // Unknown.
        meter.leaveUnanswered("GY");
        assertEquals(PowerSettings.Unknown, reader.getBtPowerSettings());
    }

    @Test
    public void droppedLinkIsReported() throws Exception {
        // Closing the link from the meter side must reach TaximeterDisconnected within five
        // seconds.
        meter.hangUp();
        assertTrue(disconnected.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void failedConnectEndsConnecting() throws Exception {
        // No peer is paired at this address, so tryConnect fails, and isConnecting must read false
        // afterwards.
        ConnectThread con = new ConnectThread(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:06:66:4A:99:99"));
        con.tryConnect();
        assertFalse(con.isConnecting());
    }

    @Test
    public void startReadingDataAddsNoSecondReader() throws Exception {
        ConnectThread con = new ConnectThread(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        con.tryConnect();
        // The baseline is taken after tryConnect, so any reader thread started by the connect
        // itself is already counted.
        int readers = readerThreads();
        assertTrue(con.startReadingData());
        // Gives any newly started thread time to enter run before the recount.
        Thread.sleep(300);
        assertEquals(readers, readerThreads());
        con.cancel();
    }

    private static int readerThreads() {
        int n = 0;
        // getAllStackTraces returns a snapshot of every live thread, and one is counted for each
        // frame that is ConnectedThread.run.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("ConnectThread$ConnectedThread") && frame.getMethodName().equals("run")) {
                    n++;
                }
            }
        }
        return n;
    }
}
