/*
 * Keeps an outgoing Bluetooth SPP link to the address supplied by BluetoothService and reconnects
 * with backoff after failures or end of stream. Each pass waits for an address, connects by the
 * stored connect mode, starts the service's IpThread and IpTxThread, waits on the service latch,
 * then reads chunks into fresh 8 KB buffers and hands them to mUpdateHandler. Other threads send
 * data through write, which uses the same BluetoothService.mBtSocketLock as the close paths, so a
 * stream cannot be closed while a write holds the lock. The service's mBtConnected flag is shared
 * state: connect sets it, closeBtStreams clears it, and the read loop runs only while it is true.
 * cancel stops the loop from outside.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

class BluetoothThread extends Thread {
    private BluetoothDevice    mmBtDevice;
    private BluetoothSocket    mmBtSocket;
    /**
     * Starts true and is cleared whenever a new socket is created, so closeBtSocket closes each
     * socket at most once.
     */
    private boolean            mmBtSocketClosed = true;
    /**
     * Volatile because cancel runs on another thread and must stop this thread's loops.
     */
    private volatile boolean   mmBtRunning;
    private OutputStream       mmBtOutStream;
    private InputStream        mmBtInStream;
    /**
     * Capped at 3, so it picks a reconnect delay from 1, 2, 4 or 8 seconds.
     */
    private int                mmBtConnectionErrors;
    /**
     * 0 tries the insecure socket and then the secure one, 1 tries only insecure and 2 tries only
     * secure; the first success from 0 stores 1 or 2.
     */
    int  mmConnectMode= 0;         // Try Insecure port first
    private final BluetoothService bluetoothService;

    
    BluetoothThread(BluetoothService bluetoothService) {
        super();
        this.bluetoothService = bluetoothService;
    }

    // Shut down and close the native socket and file descriptor of a BluetoothSocket.
    private static void cleanCloseFix(BluetoothSocket socket) throws IOException {

        // Access the private fields of BluetoothSocket through reflection to
        // perform a complete close (shutdownInput, shutdownOutput, close).
        synchronized (socket) {
            // Each private field is handled on its own; if it cannot be read, the error is logged
            // and that field is skipped.
            LocalSocket mSocket = null;
            Field mSocketField = null;
            try {
                mSocketField = socket.getClass().getDeclaredField("mSocket");
                mSocketField.setAccessible(true);
                mSocket = (LocalSocket) mSocketField.get(socket);
            } catch (Exception e) {
                PclService.PclLog.e("PCLSERVICELIB_2.2.01", "Exception getting mSocket in cleanCloseFix(): " + e.toString());
            }
            if (mSocket != null) {
                // Both directions are shut down before close, and the field is then set to null so
                // the socket no longer refers to the closed LocalSocket.
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
                mSocket.close();
                try {
                    mSocketField.set(socket, null);
                } catch (Exception e) {
                    PclService.PclLog.e("PCLSERVICELIB_2.2.01", "Exception setting mSocket = null in cleanCloseFix(): " + e.toString());
                }
            }
            ParcelFileDescriptor mPfd = null;
            Field mPfdField = null;
            try {
                mPfdField = socket.getClass().getDeclaredField("mPfd");
                mPfdField.setAccessible(true);
                mPfd = (ParcelFileDescriptor) mPfdField.get(socket);
            } catch (Exception e) {
                PclService.PclLog.e("PCLSERVICELIB_2.2.01", "Exception getting mPfd in cleanCloseFix(): " + e.toString());
            }
            if (mPfd != null) {
                mPfd.close();
                try {
                    mPfdField.set(socket, null);
                } catch (Exception e) {
                    PclService.PclLog.e("PCLSERVICELIB_2.2.01", "Exception setting mPfd = null in cleanCloseFix(): " + e.toString());
                }
            }
        }
    }

    // Close a Bluetooth socket
    private static void cleanClose(BluetoothSocket socket) {
        // Workaround for Android bugs in BluetoothSocket.close
        if (socket != null) {
            // The reflective step runs only on API 17 and later; the normal close runs on every
            // version, and errors from either step are logged and swallowed.
            if (Build.VERSION.SDK_INT >= 17) {
                try {
                    cleanCloseFix(socket);
                } catch (Exception e) {
                    PclService.PclLog.e("PCLSERVICELIB_2.2.01", "Exception during BluetoothSocket close bug fix: " + e.toString());
                }
            }
            try {
                socket.close();
            } catch (Exception e) {
                PclService.PclLog.e("PCLSERVICELIB_2.2.01", "Exception during BluetoothSocket close: " + e.toString());
            }
        }
    }

    // Close the streams and the socket
    private void closeBtStreams() {
        // Input is closed first and output is nulled so that write skips it; closing the socket
        // and clearing mBtConnected then ends the read loop in run.
        closeInStream();
        synchronized (BluetoothService.mBtSocketLock) {
            if (mmBtOutStream != null) {
                try {
                    mmBtOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmBtOutStream = null;
            }
        }
        closeBtSocket();
        bluetoothService.mBtConnected = false;
    }

    // Cancel the connection socket
    private void closeBtSocket() {
        synchronized (BluetoothService.mBtSocketLock) {
            if ((mmBtSocket != null) && !mmBtSocketClosed) {
                cleanClose(mmBtSocket);
                mmBtSocketClosed= true;
            }
        }
    }

    /**
     * The field stays set after closing, so a later read in run goes to the closed stream; an
     * IOException there leaves bytes at -1.
     */
    public void closeInStream() {
        synchronized (BluetoothService.mBtSocketLock) {
            if (mmBtInStream != null) {
                try {
                    mmBtInStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Connect to remote device.
    private boolean connect() {
        // Cleared first so that the result reflects only this attempt.
        bluetoothService.mBtConnected = false;

        // Preferred method is insecure connection
        if (mmConnectMode != 2) {
            try {
                Method m = mmBtDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
                try {
                    // Calls the hidden createInsecureRfcommSocket(int) by reflection on fixed
                    // RFCOMM channel 7.
                    mmBtSocket = (BluetoothSocket) m.invoke(mmBtDevice, Integer.valueOf(7));
                    mmBtSocketClosed = false;
                } catch (Exception e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Failed to create socket(1)");
                    e.printStackTrace();
                    // A failure resets a stored mode to 0 and saves it, so the secure fallback
                    // below also runs in this same call; for example, mode 1 fails here, becomes 0
                    // and then tries secure.
                    if (mmConnectMode != 0) {
                        mmConnectMode = 0;
                        writeConnectMode(mmConnectMode);
                    }
                }
            } catch (Exception e) {
                PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Failed to get method(1)");
                e.printStackTrace();
                if (mmConnectMode != 0) {
                    mmConnectMode = 0;
                    writeConnectMode(mmConnectMode);
                }
            }
            if (mmBtSocket != null) {
                PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Trying to connect(1)");
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    // Only a first success from mode 0 is recorded, which makes later connections
                    // skip the secure attempt.
                    if (mmConnectMode == 0) {
                        mmConnectMode = 1;
                        writeConnectMode(mmConnectMode);
                    }
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Connection failed(1)");
                    closeBtSocket();
                }
            }
        }

        // Fall back to secure connection
        if ((mmConnectMode != 1) && !bluetoothService.mBtConnected 
            ) {
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Interrupted");
                return false;
            }
            try {
                // Cleared before creation so that closeBtSocket will close the new socket if
                // connect fails.
                mmBtSocketClosed = false;
                mmBtSocket = mmBtDevice.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
                PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Failed to create socket(2)");
            }
            if (mmBtSocket != null) {
                PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Trying to connect(2)");
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    // Storing 2 makes later connections skip the insecure attempt.
                    if (mmConnectMode == 0) {
                        mmConnectMode = 2;
                        writeConnectMode(mmConnectMode);
                    }
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Connection failed(2)");
                    closeBtSocket();
                }
            }
        }

        if (bluetoothService.mBtConnected) {
            PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Connection succeeded");
        }
        return bluetoothService.mBtConnected;
    }

    // Tasks to be done once the connection is created
    private void manageConnectedSocket() {
        // The new latch is created before either thread starts; this thread then blocks until it
        // is counted down twice, and an interrupt is printed and ignored.
        bluetoothService.mLatch = new CountDownLatch(2);

        bluetoothService.mIpThread = new IpThread(bluetoothService);
        bluetoothService.mIpThread.start();
        bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
        bluetoothService.mIpTxThread.start();

        try {
            bluetoothService.mLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        PclService.PclLog.d("PCLSERVICELIB_2.2.01", "manageConnectedSocket Threads running");
    }

    // Cancel all threads related to connection
    private void manageDisconnectedSocket() {
        // Only threads that are still alive are cancelled; the fields keep their references.
        if ((bluetoothService.mIpTxThread != null) && bluetoothService.mIpTxThread.isAlive()) {
            bluetoothService.mIpTxThread.cancel();
        }
        if ((bluetoothService.mIpThread != null) && bluetoothService.mIpThread.isAlive()) {
            bluetoothService.mIpThread.cancel();
        }
}

    private int readConnectMode() {
        // The mode persists across restarts under ConnectMode in a private preferences file and
        // defaults to 0.
        SharedPreferences prefs = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", 0);
        return prefs.getInt("ConnectMode", 0);
    }

    private void writeConnectMode(int connectMode) {
        SharedPreferences.Editor editor = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", 0).edit();
        editor.putInt("ConnectMode", connectMode);
        // commit writes synchronously, so the saved mode is on disk before connect continues.
        editor.commit();
    }

    // Terminate thread
    void cancel() {
        PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Cancelling...");
        // The flag is cleared first so that no loop starts another pass; closing the streams
        // releases a blocked read and interrupt wakes a sleep.
        mmBtRunning = false;
        closeBtStreams();
        interrupt();
    }

    // MAIN BT THREAD
    @Override
    public void run() {
        PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Started");

        bluetoothService.mBtAdapter.cancelDiscovery();
        mmBtRunning = true;
        // The mode is read once per thread start; connect keeps it in memory and saves any change.
        mmConnectMode = readConnectMode();
        mmBtConnectionErrors = 0;
        while (mmBtRunning) {

            bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
            if (bluetoothService.mBtRemoteAddress == null) {
                // Polls once a second until an address appears or the thread is cancelled; an
                // interrupt is printed and polling continues.
                do {
                    PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: No terminal configured!");
                    try {
                        Thread.sleep(1000); // Wait for provisioning
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while (mmBtRunning && (bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress()) == null);
            }
            if (!mmBtRunning) {
                break;
            }
            mmBtDevice = bluetoothService.mBtAdapter.getRemoteDevice(bluetoothService.mBtRemoteAddress);

            // Establish connection
            if (!connect()) {
                try {
                    // Backoff is 1000*2^errors ms: 1 s after the first failure, then 2 s, 4 s, and
                    // 8 s from then on because the counter stops at 3.
                    sleep((long) (1000f * Math.pow(2.0, mmBtConnectionErrors)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Interrupted");
                    break;
                }
                if (mmBtConnectionErrors < 3) {
                    mmBtConnectionErrors++;
                }
                continue;
            }
            mmBtConnectionErrors= 0;

            // Get streams and manage connected socket
            if (mmBtRunning) {
                // A failure to get a stream is ignored; the previous stream values then stay in
                // place.
                try {
                    mmBtInStream = mmBtSocket.getInputStream();
                    mmBtOutStream = mmBtSocket.getOutputStream();
                } catch (IOException e) {
                }
                manageConnectedSocket();
            } else {
                PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Cancelled");
            }

            // Top activity loop: keep this thread alive while running and connected
            while (mmBtRunning && bluetoothService.mBtConnected) {

                byte[] buffer;

                // Allocate buffer
                buffer = new byte[8192];

                int bytes = -1;
                // Read from the InputStream
                if (mmBtInStream != null) {
                    try {
                        bytes = mmBtInStream.read(buffer);
                    } catch (IOException e) {
                        PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: read IOException (stream closed)");
                    }
                }

                // -1 covers both end of stream and a read exception: the link and the IP threads
                // are torn down, then a 2 s pause comes before the outer loop reconnects.
                if (bytes == -1)  {
                    PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: read returns -1 (end stream)");
                    closeBtStreams();
                    manageDisconnectedSocket();
                    // "Clean" reconnection : delay with thread sleep
                    try {
                        sleep(2000);
                    } catch (InterruptedException e) {
                        PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: interrupted");
                    }
                } else {
                    // Pass the received bytes to the update handler
                    Message msg = bluetoothService.mUpdateHandler.obtainMessage(4944, bytes, -1, buffer);
                    bluetoothService.mUpdateHandler.dispatchMessage(msg);
                }
            }
        }
        // Reached after cancel or an interrupted backoff, so everything is closed even when no
        // connection exists.
        closeBtStreams();
        manageDisconnectedSocket();
        PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Ended");
    }
    
  
    // Write buffer to Bluetooth SPP socket
    public void write(byte[] buffer, int count) {
        // Holding the lock keeps the close paths from closing the stream mid-write; with no stream
        // the data is dropped, and write errors are only logged.
        synchronized (BluetoothService.mBtSocketLock) {
                if (mmBtOutStream != null) {
                    try {
                         mmBtOutStream.write(buffer, 0, count);
                    } catch (IOException e) {
                        PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: write IOException (stream closed)");
                    }
                }
        }
    }
    
}
