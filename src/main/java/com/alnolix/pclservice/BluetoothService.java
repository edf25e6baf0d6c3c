package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alnolix.pclutilities.PclUtilities;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps the Bluetooth SPP link to the activated terminal: started with the package and pairing
 * file names (extras PACKAGE_NAME, FILE_NAME), it runs a BluetoothThread that connects to the
 * address in that file. Received bytes come through mUpdateHandler (message 4944) and IpThread;
 * bytes to send go through IpTxQueue and IpTxThread.
 */
public abstract class BluetoothService extends Service {
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final Object mBtSocketLock = new Object();

    BluetoothAdapter mBtAdapter;
    volatile String mBtRemoteAddress;
    volatile boolean mBtConnected;
    volatile CountDownLatch mLatch;
    volatile IpThread mIpThread;
    volatile IpTxThread mIpTxThread;
    final BlockingQueue<byte[]> IpTxQueue = new LinkedBlockingQueue<byte[]>();
    final BlockingQueue<byte[]> mIpRxQueue = new LinkedBlockingQueue<byte[]>();
    Handler mUpdateHandler;
    private volatile BluetoothThread mBtThread;
    private String mPackageName;
    private String mFileName;

    /** Called on IpThread with the bytes received from the terminal. */
    protected abstract void onBytesReceived(byte[] data);

    /** Called when the link comes up (IpThread started) and when it goes down. */
    protected abstract void onLinkChanged(boolean up);

    @Override
    public void onCreate() {
        super.onCreate();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mUpdateHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 4944) {
                    mIpRxQueue.add(Arrays.copyOf((byte[]) msg.obj, msg.arg1));
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            mPackageName = intent.getStringExtra("PACKAGE_NAME");
            mFileName = intent.getStringExtra("FILE_NAME");
        }
        if (mBtAdapter != null && (mBtThread == null || !mBtThread.isAlive())) {
            mBtThread = new BluetoothThread(this);
            mBtThread.start();
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        if (mBtThread != null) {
            mBtThread.cancel();
            mBtThread = null;
        }
        super.onDestroy();
    }

    /** The address of the activated terminal, from the pairing file; null while there is none. */
    String getBluetoothAddress() {
        if (mPackageName == null || mFileName == null) {
            return null;
        }
        return new PclUtilities(this, mPackageName, mFileName).getActivatedAddress();
    }

    /** Writes what the queue holds to the link, until cancelled. */
    class IpTxThread extends Thread {
        private final BlockingQueue<byte[]> mmQueue;

        IpTxThread(BlockingQueue<byte[]> queue) {
            super("IpTxThread");
            mmQueue = queue;
        }

        @Override
        public void run() {
            mLatch.countDown();
            try {
                while (true) {
                    byte[] data = mmQueue.take();
                    BluetoothThread bt = mBtThread;
                    if (bt != null) {
                        bt.write(data, data.length);
                    }
                }
            } catch (InterruptedException e) {
                PclService.PclLog.d("PCLSERVICELIB_2.2.01", "IpTxThread: Ended");
            }
        }

        void cancel() {
            interrupt();
        }
    }
}
