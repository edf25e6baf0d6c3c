/*
 * Connects to one remote Bluetooth device over an RFCOMM socket and then exchanges data with it.
 * run calls tryConnect, which retries the connection, starts the inner ConnectedThread on a worker
 * thread and registers this object as its listener. Received text and link changes then come back
 * through the three listener overrides and are re-raised to this object's own listeners. The
 * module-setting methods send a command through writeAndRead and compare one reply chunk with an
 * expected string, so the read loop must already be running.
 */
package at.hale.haleandroidbtreader.BackgroundTasks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import at.hale.androidbtglobal.PowerSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeoutException;

/**
 * Acts as listener of its own ConnectedThread and passes each event on, so callers only subscribe
 * here.
 */
class ConnectThread extends EventHandler_BTReceive implements IBTReceiveListener, Runnable {
    /**
     * getDefaultAdapter returns null on a device without Bluetooth; startDiscovery and
     * cancelDiscovery then return false.
     */
    private final BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private final BluetoothDevice m_device;
    private BluetoothSocket m_mSocket;
    /**
     * Null until tryConnect succeeds; write waits for it, and the command methods send through it.
     */
    private ConnectedThread m_BluetoothConnectedDevice;
	/**
	 * Thread running the reader started by tryConnect; cancel interrupts it and startReadingData
	 * checks whether it is still alive.
	 */
	private Thread workerThread;
    /**
     * True only while tryConnect runs; every exit path of tryConnect clears it.
     */
    private volatile boolean isConnecting;
    /**
     * Set by cancel and checked before each attempt, so cancelling stops further retries but not
     * an attempt already blocked in connect; nothing clears it again.
     */
    private volatile boolean cancelled;

    ConnectThread(BluetoothDevice _device) throws IOException {
        m_device = _device;
        isConnecting = false;
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address, which reaches the
     * caller.
     */
    ConnectThread(String _mac) throws IOException, IllegalArgumentException {
        this(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(_mac));
    }

    @Override
    public void run() {
        tryConnect();
    }

    /**
     * Blocks the calling thread. It tries up to MAX_CONNECTION_ATTEMPTS times; on success it
     * starts the reader and raises the connected event, and if every attempt fails it starts
     * device discovery instead.
     */
    void tryConnect() {
        Boolean isConnected = false;
        isConnecting = true;

        // Discovery is stopped first because a running scan slows down socket connection.
        m_BluetoothAdapter.cancelDiscovery();
        for (int j=0; j<Global_Settings.MAX_CONNECTION_ATTEMPTS; j++)
        {
            // A failed attempt clears the socket through resetConnection, so a non-null socket
            // here means the previous attempt connected.
            if(m_mSocket != null) break;
            if(isConnected) break;
            if(cancelled) break;
            try {
                BluetoothDevice device = m_BluetoothAdapter.getRemoteDevice((m_device.getAddress()));
                m_mSocket = device.createRfcommSocketToServiceRecord(Global_Settings.MY_UUID);

                if (m_mSocket != null) {
                    // connect blocks until the link is up or throws IOException; isConnected is
                    // set only after it returns.
                    m_mSocket.connect();
                    isConnected = true;
                }
            } catch (IOException _connectException) {
                // Unable to connect; close the socket and retry
                Log.e("BluetoothSocket", "Taximeter - Could not connect: " + _connectException.getLocalizedMessage());
                // Closes and clears the half-open socket so the next attempt creates a fresh one
                // and the null check above lets the loop go on.
                resetConnection();
				try {
					// 500 ms pause between attempts; an interrupt only shortens the pause and does
					// not stop retrying.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// Do nothing...
				}
            }
        }

        // Do work to manage the connection (in a separate thread)
        if (isConnected) {
            // Wraps the connected socket; the worker thread started next runs its read loop.
            m_BluetoothConnectedDevice = new ConnectedThread(m_mSocket);
            if (m_BluetoothConnectedDevice != null) {
				this.workerThread = new Thread(m_BluetoothConnectedDevice);
				this.workerThread.start();
                // From here on each event of the reader reaches this object and is re-raised by
                // the overrides below.
                m_BluetoothConnectedDevice.addListener(this);
                // Busy-waits up to 10000 ms for the read loop to set m_isRunning, which it does at
                // the top of its first pass, before the first blocking read.
                long timeout = System.currentTimeMillis() + 10000;
                do {
                    isConnected = m_BluetoothConnectedDevice.IsRunning();
                } while (isConnected == false && timeout > System.currentTimeMillis());
            }
            isConnecting = false;
            if (isConnected) {
                invokeConnectedEvent();
            } else {
                Log.e("BluetoothSocket", "Could not start ConnectedThread within 10 sec!!!");
            }
        } else {
            isConnecting = false;
            // All attempts failed: discovery is started and its result ignored.
            this.startDiscovery();
        }
    }

    public Boolean isConnecting() {
        return isConnecting;
    }

    /**
     * The flag comes first so a running tryConnect makes no new attempt; then the link is closed,
     * this object detaches from the reader, the reader's thread is interrupted and discovery
     * stops.
     */
    public void cancel() {
		cancelled = true;
        resetConnection();
        if (m_BluetoothConnectedDevice != null) {
            m_BluetoothConnectedDevice.removeListener(this);
			if (this.workerThread != null)
			{
				this.workerThread.interrupt();
			}
        }
        cancelDiscovery();
    }

    /**
     * Stops the reader first, which closes its streams and the socket; closing this object's
     * reference to the same socket again throws nothing to the caller because the exception is
     * swallowed.
     */
    public void resetConnection() {
        Log.i("Bluetooth","ResetConnection");
        if (m_BluetoothConnectedDevice != null) {
            m_BluetoothConnectedDevice.resetConnection();
        }
        if (m_mSocket != null) {
            try {
                m_mSocket.close();
            } catch (Exception e) {
                // Do nothing.
            }
            m_mSocket = null;
            Log.i("Bluetooth","ResetConnection: m_mSocket = null");
        }
    }

    public Boolean startDiscovery() {
        Boolean started = false;
        if (m_BluetoothAdapter != null) {
            started = m_BluetoothAdapter.startDiscovery();
        }
        return started;
    }

    public Boolean cancelDiscovery() {
        Boolean cancelled = false;
        if (m_BluetoothAdapter != null) {
            cancelled = m_BluetoothAdapter.cancelDiscovery();
        }
        return cancelled;
    }

	/**
	 * Below API level 14 it reports true without checking, because BluetoothSocket.isConnected
	 * exists only from that level on; otherwise it is false while no socket exists.
	 */
	boolean isConnected()
	{
		boolean retValue=  false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			retValue=  true;
		} else {
			if (this.m_mSocket != null) {
				retValue = this.m_mSocket.isConnected();
			}
		}
		return retValue;
	}


	/**
	 * Checks for the reader between 500 ms sleeps against a 1000 ms limit, so a caller can wait
	 * about 1.5 s before the TimeoutException. Stream errors do not reach the caller, since
	 * ConnectedThread.write catches and logs them.
	 */
	void write(byte[] _bs) throws TimeoutException, IOException {

Log.i("Bluetooth","Write: "  +  new String(_bs));
        long endTimeMillis = System.currentTimeMillis() + 1000;
        while (m_BluetoothConnectedDevice == null) {
Log.e("Bluetooth","Write Too fast");
            if (System.currentTimeMillis() > endTimeMillis) {
                throw new TimeoutException("Could not establish Socket to Device.");
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Do nothing.
            }
        }
       
        // If the reader's output stream is gone, this resets the reader instead of sending, and
        // the bytes are dropped.
        m_BluetoothConnectedDevice.write(_bs);
    }

	/**
	 * Returns false when no connection has been set up yet. A reader is started only if the
	 * worker thread of tryConnect no longer runs, so two threads never read the same stream.
	 */
	boolean startReadingData()
	{
		boolean retValue = false;
		if (m_BluetoothConnectedDevice != null) {
			if (this.workerThread == null || !this.workerThread.isAlive())
				new Thread(m_BluetoothConnectedDevice).start();
			retValue = true;
		}
		return retValue;
	}

    /**
     * Re-raises text from the reader to this object's listeners; the two link events below are
     * passed on the same way.
     */
    @Override
    public void dataReceived(String _s) {
        invokeEvent(_s);
    }

    @Override
    public void TaximeterConnected() {
        invokeConnectedEvent();
    }

    @Override
    public void TaximeterDisconnected() {
        invokeDisconnectedEvent();
    }
	
	/**
	 * Enters command mode on the RN-42 module.
	 * @return Successful = true ; Failed = false.
	 */
	private boolean enterCommandMode()
	{
		// True only for an exact five-int reply C, M, D, CR, LF arriving as one chunk; a reply
		// split over two reads or longer than five ints counts as failure.
		boolean commandModeEntered = false;
		if (m_BluetoothConnectedDevice != null)
		{
			int[] buf = new int[5];
			byte[] bytes = { 0x24, 0x24, 0x24 };
			int numOfBytesRead = m_BluetoothConnectedDevice.writeAndRead(bytes, buf, 1000);
			
			if ((numOfBytesRead == 5) && (buf[0] == 'C') && (buf[1] == 'M') && (buf[2] == 'D') && (buf[3] == 13) && (buf[4] == 10))
			{
				commandModeEntered = true;
			}
		}
		
		return commandModeEntered;
	}
	
	/**
	 * Exits command mode on the RN-42 module.
	 * @return Successful = true ; Failed = false.
	 */
	private boolean exitCommandMode()
	{
		boolean commandModeExit = false;
		
		int[] buf = new int[5];
		byte[] bytes = { 0x2d, 0x2d, 0x2d, 0x0d };
		int numOfBytesRead = m_BluetoothConnectedDevice.writeAndRead(bytes, buf, 1000);

		// Same exact-match rule as on entry, here for E, N, D, CR, LF.
		if ((numOfBytesRead == 5) && (buf[0] == 'E') && (buf[1] == 'N') && (buf[2] == 'D') && (buf[3] == 13) && (buf[4] == 10))
		{
			commandModeExit = true;
		}
		
		return commandModeExit;
	}

    /**
     * Gets the bluetooth module firmware version.
     */
    private String getFirmwareVersion()
    {
        String fwVersion = "";
        if (m_BluetoothConnectedDevice != null) {
            byte[] bytes = { 0x56, 0x0D }; // { 'V', '<cr>' }
            // Room for 50 ints; a longer reply chunk makes the copy in read_with_timeout fail, and
            // this returns an empty string.
            int[] buf = new int[50];
            int numOfBytesRead = m_BluetoothConnectedDevice.writeAndRead(bytes, buf, 2000);

            if (numOfBytesRead >= 2) {
                // Builds the string from the ints as code points, so a trailing CR LF stays in the
                // result.
                fwVersion = new String(buf, 0, numOfBytesRead);
            }
        }
        return fwVersion;
    }

    private Boolean hasOldFirmware() {
        Boolean hasOldFirmware = false;

        // Prefix match, so text after this prefix is ignored; each call sends a fresh version
        // query through writeAndRead.
        if (getFirmwareVersion().startsWith("Ver 4.77 RN-42")) {
            hasOldFirmware = true;
        }

        return hasOldFirmware;
    }


    /**
     * Sets the bluetooth module power settings.
     * @return Successful = true ; Failed = false.
     */
    public boolean setBtPowerSettings(PowerSettings powerSettings) {
        // Steps: enter command mode, read the firmware, send one command, check for A, O, K, CR,
        // LF, then reboot the module whether or not the reply matched. getBtPowerSettings runs
        // even when command mode was not entered, and its result is not used; the return value
        // reflects only the reply check.
        boolean successful = false;
        if (enterCommandMode()) {
            String cmd;
            Boolean hasOldFirmware =  hasOldFirmware();
            // For each level the old firmware gets the command the new firmware uses one level
            // lower: Low FFF4 versus FFFC, Middle FFFC versus 0004, High 0004 versus 0010. Any
            // other value, Unknown included, is treated as Middle.
            switch (powerSettings) {
                case Low:
                    if (hasOldFirmware) {
                        cmd = "SY,FFF4\r";
                    } else {
                        cmd = "SY,FFFC\r";
                    }
                    break;
                case Middle:
                    if (hasOldFirmware) {
                        cmd = "SY,FFFC\r";
                    } else {
                        cmd = "SY,0004\r";
                    }
                    break;
                case High:
                    if (hasOldFirmware) {
                        cmd = "SY,0004\r";
                    } else {
                        cmd = "SY,0010\r";
                    }
                    break;
                default:
                    if (hasOldFirmware) {
                        cmd = "SY,FFFC\r";
                    } else {
                        cmd = "SY,0004\r";
                    }
                    break;
            }
            byte[] bytes = cmd.getBytes();
            int[] buf = new int[5];
            int numOfBytesRead = m_BluetoothConnectedDevice.writeAndRead(bytes, buf, 2000);

            if ((numOfBytesRead == 5) && (buf[0] == 'A') && (buf[1] == 'O') && (buf[2] == 'K') && (buf[3] == 13) && (buf[4] == 10)) {
                successful = true;
            }

            // The reboot is sent without waiting for a reply.
            rebootBtModule();
        }
        getBtPowerSettings();

        return successful;
    }

    public void rebootBtModule() {
        // Write only; nothing is read back, so the caller is not told whether the module
        // restarted.
        String cmd = "R,1\r";
        byte[] bytes = cmd.getBytes();
        m_BluetoothConnectedDevice.write(bytes);
        Log.i("Bluetooth", "try to reboot mct bluetooth module");

    }

    /**
     * Gets the bluetooth module power settings.
     */
    public PowerSettings getBtPowerSettings() {
        // Returns Unknown when command mode cannot be entered or when the reply matches none of
        // the four strings.
        PowerSettings settings = PowerSettings.Unknown;
        if (enterCommandMode()) {
            String cmd = "GY\r";
            Boolean hasOldFirmware = hasOldFirmware();
            byte[] bytes = cmd.getBytes();
            // Six ints hold a four-character value plus CR LF; a longer chunk makes
            // read_with_timeout return 0, and the result is Unknown.
            int[] buf = new int[6];
            int numOfBytesRead = m_BluetoothConnectedDevice.writeAndRead(bytes, buf, 2000);

            int[] ubuffer = new int[numOfBytesRead];

            // Convert buffer to unsigned values:
            for (int i = 0; i < numOfBytesRead - 2; i++) {
                ubuffer[i] = buf[i] & 0xFF;
            }

            // Drops the last two ints, taken as CR LF, then uppercases. Example: reply "fffc\r\n"
            // is 6 ints and gives "FFFC", which is Low on new firmware and Middle on old; with 0
            // or 1 ints read the string is empty.
            String response = (new String(ubuffer, 0, Math.max(numOfBytesRead - 2, 0))).toUpperCase();

            // Matches are exact after uppercasing; any other text leaves the result Unknown.
            if (response.equals("10")) {
                settings = PowerSettings.High;
            } else if (response.equals("FFFC")) {
                if (hasOldFirmware) {
                    settings = PowerSettings.Middle;
                } else {
                    settings = PowerSettings.Low;
                }
            } else if (response.equals("FFF4")) {
                settings = PowerSettings.Low;
            } else if (response.equals("4")) {
                if (hasOldFirmware) {
                    settings = PowerSettings.High;
                } else {
                    settings = PowerSettings.Middle;
                }
            }
            // Leaves command mode on every path that entered it; its result is ignored.
            exitCommandMode();
            return settings;
        }

        return settings;
    }

    /**
     * This class handles the communication (and connection) to a bluetooth device
     */
    class ConnectedThread extends EventHandler_BTReceive implements Runnable {
        private BluetoothSocket m_Socket;
        private InputStream m_InStream;
        private OutputStream m_OutStream;
        /**
         * Set true by run at the top of each loop pass and false by resetConnection; tryConnect
         * polls it to learn that the reader started.
         */
        private volatile boolean m_isRunning = false;
        /**
         * Cleared only by resetConnection; the read loop ends once its current read returns or
         * throws.
         */
        private volatile boolean m_shouldrun = true;
        /**
         * Hand-off slot: run stores a chunk here while writeAndRead waits, and read_with_timeout
         * takes it and sets the slot back to null.
         */
        private volatile int[] m_readBuffer;
        /**
         * True for the span of one writeAndRead; while it is true, received chunks go to
         * m_readBuffer instead of to listeners.
         */
        private boolean m_writeAndReadStarted;

        /**
         * If fetching a stream throws, that stream field stays null; write and writeAndRead later
         * treat a null output stream as a reset connection.
         */
        ConnectedThread(BluetoothSocket socket) {
            m_Socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
            }

            m_InStream = tmpIn;
            m_OutStream = tmpOut;
            m_writeAndReadStarted = false;
        }

        public Boolean IsRunning() {
            return m_isRunning;
        }

        /**
         * Loops until resetConnection. Each read hands one chunk either to a waiting writeAndRead
         * or, as a string, to the listeners.
         */
        public void run() {
            byte[] buffer = new byte[1024];  // buffer store for the stream
            int bytes; // bytes returned from read()
            // Keep listening to the InputStream until the connection is reset

            while (m_shouldrun) {
                try {
                    m_isRunning = true;
                    // Read from the InputStream

                    // Converted to unsigned values:
                    // Example: '192' should be shown as '192' not as '-64'!

                    bytes = m_InStream.read(buffer);
                    // Masking turns each signed byte into 0..255, so the int[] string constructor
                    // treats it as a code point.
                    int[] ubuffer = new int[bytes];
                    for (int i = 0; i < bytes; i++) {
                        ubuffer[i] = buffer[i] & 0xFF;
                    }

Log.i("Bluetooth","Read: "  + new String(ubuffer, 0, bytes));

                    // Pass the obtained bytes to the waiting reader or to the listeners
                    if (m_writeAndReadStarted) {
                        // Overwrites any chunk not yet taken, so only the latest one reaches
                        // read_with_timeout.
                        m_readBuffer = ubuffer;
                    } else {
                        invokeEvent(new String(ubuffer, 0, bytes));
                    }
                } catch (IOException e) {
                    // m_shouldrun is already false after a deliberate reset, so that reset is not
                    // repeated. After a reset the loop ends; a lost link is reported to the listeners.
                    if ((m_Socket != null) && (m_shouldrun)) {
                        resetConnection();
                        invokeDisconnectedEvent();
                    }
                }
            }
        }

        /* Call this from the main activity to send data to the remote device */
        public void write(byte[] _bytes) {
            // With no output stream the data is dropped and the reader is reset, which ends its
            // loop.
            if (m_OutStream == null) {
                // Socket has been reset to null!
                // This is something like a reconnect, it may happen when resetConnection() is called
                // from another thread
                resetConnection();
            } else {
                try {
                    m_OutStream.write(_bytes);
                } catch (IOException e) {
                    Log.e("Bluetooth","IOException "  + e.getMessage());
                }
            }
        }

        /* Sends data to the remote device and waits for its response */
        public int writeAndRead(byte[] _bytesToWrite, int[] _readBuffer, int ms) {
            // Returns the count of ints copied into _readBuffer: 0 on timeout, missing stream or
            // write failure.
            int numOfBytesRead = 0;

            if (m_OutStream == null) {
                // Socket has been reset to null!
                // This is something like a reconnect, it may happen when resetConnection() is called
                // from another thread
                resetConnection();
            } else {
                try {

                    // Set before writing so the reply, which may arrive as soon as the bytes
                    // leave, is routed to m_readBuffer rather than to the listeners.
                    m_writeAndReadStarted = true;
                    m_OutStream.write(_bytesToWrite);
                    numOfBytesRead = read_with_timeout(_readBuffer, ms);
                } catch (IOException e) {
                }
            }

            // Cleared on every path so later data goes back to the listeners.
            m_writeAndReadStarted = false;
            return numOfBytesRead;
        }

        /**
         * Busy-polls m_readBuffer until a chunk appears or ms elapse; cnt never changes, so only
         * break or timeout ends the loop. Only the first chunk is taken: a reply "CMD\r\n"
         * arriving as "CM" then "D\r\n" returns 2.
         */
        private int read_with_timeout(int[] _c, int ms) {
            int r = 0;
            long timeout = System.currentTimeMillis() + ms;
            int cnt = _c.length;
            while (cnt != 0 && timeout > System.currentTimeMillis()) {
                try {
                    if (m_readBuffer != null) {
                        if (m_readBuffer.length > 0) {
                            // A chunk longer than _c makes arraycopy throw; the catch ignores it
                            // and leaves the chunk in place, so the loop retries until timeout and
                            // returns 0.
                            System.arraycopy(m_readBuffer, 0, _c, 0, m_readBuffer.length);
                            r = m_readBuffer.length;
                            m_readBuffer = null;
                            break; // break while
                        }
                    }
                } catch (Exception ex) {
                }
            }
            return (r);
        }

        /* Call this from the main activity to shutdown the connection */
        public void resetConnection() {
            // Clearing the flags before the streams are closed makes the read loop exit when the
            // closed input stream makes its blocked read throw.
            m_shouldrun = false;
            m_isRunning = false;
            Log.i("Bluetooth","ResetConnection Close Streams");
            if (m_InStream != null) {
                try {
                    m_InStream.close();
                } catch (Exception e) {
                }
                m_InStream = null;
            }
            if (m_OutStream != null) {
                try {
                    m_OutStream.close();
                } catch (Exception e) {
                }
                m_OutStream = null;
            }
            if (m_Socket != null) {
                try {
                    m_Socket.close();
                } catch (Exception e) {
                }
                m_Socket = null;
            }
        }
    }
}
