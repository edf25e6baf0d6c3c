package com.alnolix.pclservice;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The terminal link as the app uses it: messages, transactions and the link state.
 *
 * Bytes on the link, the same in both directions, one frame per message:
 *   type    1 byte   'M' message: from the app a command text (CMD=TERMCAPABILITIES, CMD=CLOSURE,
 *                        CMD=INITIALIZATION, CMD=GETTOKEN), from the terminal its answer text
 *                    'T' transaction: from the app "OPERATION=C|AMOUNT=1250|CURRENCY=203|"
 *                        (the fields TransactionIn holds, amount in hundredths, currency by its
 *                        numeric code) followed by the extended data given to doTransactionEx;
 *                        from the terminal its 4-character result code ("0000" approved) followed
 *                        by the transaction text (TERMID=..|TRANSID=..|...)
 *   length  2 bytes  big-endian, the number of text bytes
 *   text    ISO-8859-2
 */
public class PclService extends BluetoothService {
    public static final String ACTION_STATE_CHANGED = "com.alnolix.pclservice.intent.action.STATE_CHANGED";
    static final byte FRAME_MESSAGE = 'M';
    static final byte FRAME_TRANSACTION = 'T';
    static final Charset CHARSET = Charset.forName("ISO-8859-2");

    private final IBinder mBinder = new LocalBinder();
    private final BlockingQueue<byte[]> mMessages = new LinkedBlockingQueue<byte[]>();
    private final BlockingQueue<byte[]> mTransactions = new LinkedBlockingQueue<byte[]>();
    private final ByteArrayOutputStream mRxFrame = new ByteArrayOutputStream();
    private volatile boolean mLinkUp;

    public class LocalBinder extends Binder {
        public PclService getService() {
            return PclService.this;
        }
    }

    public static class PclLog {
        public static void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        public static void e(String tag, String msg) {
            Log.e(tag, msg);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** status[0] is 0x10 while the link to the terminal is up, else 0. */
    public boolean serverStatus(byte[] status) {
        status[0] = (byte) (mLinkUp ? 0x10 : 0);
        return true;
    }

    /** Drops the messages received and not read yet. */
    public void flushMessages() {
        mMessages.clear();
    }

    public boolean sendMessage(byte[] message, int[] sent) {
        sent[0] = 0;
        if (!mLinkUp) {
            return false;
        }
        send(FRAME_MESSAGE, message, message.length);
        sent[0] = message.length;
        return true;
    }

    /** True with received[0] == 0 while no message has come; false when the link is down. */
    public boolean receiveMessage(byte[] buffer, int[] received) {
        byte[] message = mMessages.poll();
        if (message == null) {
            received[0] = 0;
            return mLinkUp;
        }
        received[0] = Math.min(message.length, buffer.length);
        System.arraycopy(message, 0, buffer, 0, received[0]);
        return true;
    }

    /**
     * Runs one transaction on the terminal and waits for its answer. False when the link is down
     * or goes down before the answer; else out holds the result code and dataOut the answer text.
     */
    public boolean doTransactionEx(TransactionIn in, TransactionOut out, int appNumber, byte[] dataIn,
            int dataInLength, byte[] dataOut, long[] dataOutLength) {
        if (!mLinkUp) {
            return false;
        }
        StringBuilder sb = new StringBuilder("OPERATION=").append(in.getOperation()).append('|');
        if (in.mAmount != null) {
            sb.append("AMOUNT=").append(in.mAmount).append('|');
        }
        if (in.mCurrencyCode != null) {
            sb.append("CURRENCY=").append(in.mCurrencyCode).append('|');
        }
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] fields = sb.toString().getBytes(CHARSET);
        request.write(fields, 0, fields.length);
        if (dataIn != null) {
            request.write(dataIn, 0, dataInLength);
        }
        mTransactions.clear();
        send(FRAME_TRANSACTION, request.toByteArray(), request.size());
        byte[] answer = null;
        try {
            while (answer == null) {
                answer = mTransactions.poll(200, TimeUnit.MILLISECONDS);
                if (answer == null && !mLinkUp) {
                    return false;
                }
            }
        } catch (InterruptedException e) {
            return false;
        }
        out.mC3Error = new String(answer, 0, Math.min(4, answer.length), CHARSET);
        int length = (int) Math.min(Math.max(answer.length - 4, 0), Math.min(dataOut.length, dataOutLength[0]));
        System.arraycopy(answer, 4, dataOut, 0, length);
        dataOutLength[0] = length;
        return true;
    }

    private void send(byte type, byte[] text, int length) {
        byte[] frame = new byte[3 + length];
        frame[0] = type;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        System.arraycopy(text, 0, frame, 3, length);
        IpTxQueue.add(frame);
    }

    @Override
    protected void onBytesReceived(byte[] data) {
        mRxFrame.write(data, 0, data.length);
        byte[] rx = mRxFrame.toByteArray();
        int start = 0;
        while (rx.length - start >= 3) {
            int length = ((rx[start + 1] & 0xff) << 8) | (rx[start + 2] & 0xff);
            if (rx.length - start - 3 < length) {
                break;
            }
            byte[] text = Arrays.copyOfRange(rx, start + 3, start + 3 + length);
            (rx[start] == FRAME_TRANSACTION ? mTransactions : mMessages).add(text);
            start += 3 + length;
        }
        mRxFrame.reset();
        mRxFrame.write(rx, start, rx.length - start);
    }

    @Override
    protected void onLinkChanged(boolean up) {
        if (!up) {
            mRxFrame.reset();
        }
        mLinkUp = up;
        PclLog.d("PCLSERVICELIB_2.2.01", up ? "Link up" : "Link down");
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.putExtra("state", up ? "CONNECTED" : "DISCONNECTED");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
