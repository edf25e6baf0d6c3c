/*
 * Keeps one Android Bluetooth RFCOMM link on the SPP UUID and sends printer commands over it. The
 * link is opened either as a client, with setServerAddress and then ConnectServer, or as a server,
 * with ListenAsServer and then Accept. Each command is built as a space-separated hex string,
 * turned into bytes by Util.hexStr2Bytes and written to the socket's output stream. After
 * ConnectServer, a background readThread forwards every received chunk as hex text to an optional
 * Handler and raises the ready flag when a chunk starts with 0x10. CheckState clears that flag
 * before it sends its query. The printer name and password are static, so every instance shares
 * them.
 */
package bluetooth.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothManager
{
    public final static String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
    public final static String PROTOCOL_SCHEME_TCP_OBEX = "tcpobex";
    public final static String PROTOCOL_SCHEME_BT_OBEX="btgoep";
    public final static String PROTOCOL_SCHEME_L2CAP="btl2cap";
    public final static String PROTOCOL_SCHEME_RFCOMM="btspp";
    public static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    private  static String mPrinterName="MS";
    private  static String mPrinterPassword="1234";

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothServerSocket mserverSocket=null;
    private BluetoothSocket socket=null;
    private BluetoothDevice device=null;
    private readThread mreadThread=null;
    private Handler mLinkDetectedHandler=null;

    /**
     * Volatile because readThread writes it while IsPrinterReady and CheckState run on other
     * threads.
     */
    private volatile boolean mPrinterReady=false;
    private boolean mPrinterState=false;


    public static void SetPrinterName (String newPrinterName)
    {
        mPrinterName= newPrinterName;
    }

    public static String GetPrinterName()
    {
        return  mPrinterName;
    }

    public static void SetPrinterPassword(String newPassword)
    {
       mPrinterPassword=newPassword;
    }

    public static String GetPrinterPassword()
    {
        return  mPrinterPassword;
    }




    /**
     * Data read before a handler is set is still parsed for the ready byte but is not forwarded,
     * so set the handler before ConnectServer or StartReceive.
     */
    public void SetHandler(Handler handler)
    {
        mLinkDetectedHandler=handler;
    }

    /**
     * Reads the socket that is current when the thread starts, until a read throws.
     */
    private  class readThread extends  Thread
    {

        public  void run( )
        {
            byte[] buffer = new byte[1024];
            int bytes;
            InputStream mmInStream=null;
            try {
                // getServerInputStream dereferences socket, so with no socket the
                // NullPointerException is caught and the thread ends at once.
                mmInStream = getServerInputStream();
            }
            catch (IOException | NullPointerException e) {
                e.printStackTrace();
                return;
            }


            while(true){
                try {
                    // Read from the InputStream
                    if( (bytes = mmInStream.read(buffer)) > 0 )
                    {
                        // The copy gives the message exactly the bytes read, independent of the
                        // reused buffer; for example 3 bytes read yields a 3-byte array.
                        byte[] buf_data = new byte[bytes];
                        for(int i=0; i<bytes; i++)
                        {
                            buf_data[i] = buffer[i];
                        }

                        if(mLinkDetectedHandler != null)
                        {

                            // The handler receives what=1 with obj holding the Util.byte2HexStr
                            // text of this chunk.
                            String s=Util.byte2HexStr(buf_data);
                            Message msg=new Message();
                            msg.obj=s;
                            msg.what=1;
                            mLinkDetectedHandler.sendMessage(msg);
                        }

                        if(buf_data.length>0)
                        {

                            // Only the first byte of each chunk is checked, so a 0x10 later in the
                            // chunk does not set the flag.
                            if(buf_data[0]==0x10)
                            {
                                mPrinterReady=true;
                            }
                        }

                    }
                } catch (IOException e) {
                    try {

                        // An IOException, such as one caused by the socket being closed, closes
                        // the stream and ends the thread.
                        mmInStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    break;
                }
            }

        }
    }


    public void setServerAddress (String address)
    {
        // Must be called before ConnectServer, which dereferences device; getRemoteDevice rejects
        // an address that is not a valid Bluetooth address.
        device = mBluetoothAdapter.getRemoteDevice(address);
    }

    public BluetoothSocket  ConnectServer( ) throws IOException
    {

        try {
            // Uses a secure RFCOMM socket found through the SPP service record, then connect()
            // blocks until it succeeds or throws.
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
            socket.connect();
            // The reader starts only after connect succeeds, so a failed attempt leaves no thread
            // behind.
            StartReceive();
        } catch (IOException e) {
            e.printStackTrace();
            // Closing and clearing socket makes IsConnected report false, and the caller still
            // gets the exception.
            shutdownClient();
            throw e;
        }

        return socket;
    }

    public void StartReceive()
    {
        mreadThread = new readThread();
        mreadThread.start();
    }


    public  InputStream getServerInputStream() throws IOException
    {
        return socket.getInputStream();
    }



    public OutputStream getOutputStream()  throws IOException
    {
        return (socket != null ? socket.getOutputStream() : null);
    }


    public void ListenAsServer() throws IOException
    {
        // Registers a listening RFCOMM service under the SPP UUID, using the value of
        // PROTOCOL_SCHEME_RFCOMM as its service name.
        mserverSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(PROTOCOL_SCHEME_RFCOMM,
                UUID.fromString(SPP_UUID));
    }
    public void Accept() throws IOException
    {
        // Blocks until a client connects and replaces any previous socket; no reader is started
        // here, so call StartReceive afterwards to receive data.
        socket = mserverSocket.accept();
    }


    /**
     * Stops the reader, then closes the connected socket, then the listening socket; unlike
     * shutdownClient, a close failure propagates to the caller and skips the remaining steps.
     */
    public void shutdownServer() throws IOException
    {
        if(mreadThread != null)
        {
            mreadThread.interrupt();
            mreadThread = null;
        }

        if(socket != null)
        {
            socket.close();
            socket = null;
        }

        if(mserverSocket != null)
        {
            mserverSocket.close();
            mserverSocket = null;
        }
    }

    public void shutdownClient()
    {
        if(mreadThread != null)
        {
            mreadThread.interrupt();
            mreadThread = null;
        }

        if(socket != null)
        {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }

    }





    /**
     * Reports only whether a socket object is held, not whether the link is still alive.
     */
    public boolean IsConnected()
    {

        if(socket!=null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean IsPrinterReady()
    {

        return mPrinterReady;
    }

    public void  CloseBlueTooth()
    {
        // Turns off the device's whole Bluetooth adapter, not just this link.
        mBluetoothAdapter.disable();
    }


    public BluetoothManager()
    {
        mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
    }

    public void SetPrintModel(int iWidth, int iHeight) throws IOException
    {
        String tempStr;
        int value=0;
        // Width goes in the high nibble and height in the low nibble: width 1 and height 1 give
        // 1*16+1=17, so the string is "1D 21 11".
        value=iHeight+iWidth*16;
        tempStr="1D 21 "+Integer.toHexString(value);
        byte[] mBuffer;
        mBuffer=Util.hexStr2Bytes(tempStr);
        OutputStream os = getOutputStream();
        os.write(mBuffer);
    }


    public  void SetUlineModel(int iUline) throws IOException
    {
        String tempStr;
        // The argument is appended as hex with no zero padding, so 1 gives "1B 2D 1"; how a
        // one-digit group converts is decided by Util.hexStr2Bytes.
        tempStr="1B 2D "+Integer.toHexString(iUline);
        byte[] mBuffer;
        mBuffer=Util.hexStr2Bytes(tempStr);
        OutputStream os = getOutputStream();
        os.write(mBuffer);
    }

    public void SetPrintDirection(int iDirection) throws IOException
    {
        String tempStr;
        tempStr="1B 54 "+Integer.toHexString(iDirection);
        byte[] mBuffer;
        mBuffer=Util.hexStr2Bytes(tempStr);
        OutputStream os = getOutputStream();
        os.write(mBuffer);
    }

    public void SetPrintRotate(int iRotate) throws IOException
    {
        String tempStr;
        tempStr="1B 56 "+Integer.toHexString(iRotate);
        byte[] mBuffer;
        mBuffer=Util.hexStr2Bytes(tempStr);
        OutputStream os = getOutputStream();
        os.write(mBuffer);
    }

    public void SetWhiteModel(int iWhite) throws IOException
    {
        String tempStr;
        tempStr="1D 42 "+Integer.toHexString(iWhite);
        byte[] mBuffer;
        mBuffer=Util.hexStr2Bytes(tempStr);
        OutputStream os = getOutputStream();
        os.write(mBuffer);
    }


    public boolean getPrinterState()
    {
        return mPrinterState;
    }

    public void  Open()
    {


    }

    public  void  CheckState() throws IOException
    {

        // The flag is cleared first so that only a reply to this query, a chunk whose first byte
        // is 0x10 seen by readThread, can make IsPrinterReady return true again.
        mPrinterReady=false;
        String tempStr;
        tempStr="10 04 05";
        byte[] mBuffer;
        mBuffer=Util.hexStr2Bytes(tempStr);
        OutputStream os = getOutputStream();
        os.write(mBuffer);

        Timer timer=new Timer();
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
            }
        };
        timer.schedule(task, 1000);
    }


    public  void PortClose() throws IOException
    {
        String tempStr;
        // Sends this command, then disables the adapter; the socket and reader fields are left
        // unchanged.
        tempStr="1B 41";
        byte[] mBuffer;
        mBuffer=Util.hexStr2Bytes(tempStr);
        OutputStream os = getOutputStream();
        os.write(mBuffer);
        CloseBlueTooth();
    }


    public  void SendData(String sData) throws IOException
    {

        byte[] mBuffer;
        // sData must already be hex text and is sent without any framing or line feed.
        mBuffer=Util.hexStr2Bytes(sData);
        OutputStream os = getOutputStream();
        os.write(mBuffer);

    }

    public void PrintData(String sData) throws IOException
    {
        // Text is converted to hex by Util.getHexResult, and 0A is appended so that each call ends
        // with a line feed.
        String sTmp = Util.getHexResult(sData) + "0A"; // Line Feed

        System.out.println("print:" + sTmp);

        byte[] mBuffer;
        mBuffer = Util.hexStr2Bytes(sTmp);
        OutputStream os = getOutputStream();
        os.write(mBuffer);
    }




    public void RrintbarcodeA(String sData) throws IOException
    {

        byte[] mBuffer;
        mBuffer=Util.hexStr2Bytes(sData);
        OutputStream os = getOutputStream();
        os.write(mBuffer);

    }

    public void PrintbarcodeA(String sData) throws IOException
    {

        byte[] mBuffer;
        mBuffer=Util.hexStr2Bytes(sData);
        OutputStream os = getOutputStream();
        os.write(mBuffer);

    }




    public void RrintbarcodeB(String sData) throws IOException
    {

        byte[] mBuffer;
        mBuffer=Util.hexStr2Bytes(sData);
        OutputStream os = getOutputStream();
        os.write(mBuffer);

    }

    public void PrintbarcodeB(String sData) throws IOException
    {

        byte[] mBuffer;
        mBuffer=Util.hexStr2Bytes(sData);
        OutputStream os = getOutputStream();
        os.write(mBuffer);

    }


    /**
     * Uses the default adapter rather than an instance, cancels any running discovery and asks the
     * adapter to turn on if it is off; enable only starts that change.
     */
    public static boolean Pair(String strAddr, String strPsw) {
        boolean bRet = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        bluetoothAdapter.cancelDiscovery();
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();

        }

        // An invalid address returns false before any device lookup.
        if (!BluetoothAdapter.checkBluetoothAddress(strAddr)) {

            Log.d("mylog", "devAdd un effient!");
            return false;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(strAddr);
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            try {
                // The PIN is set before bonding starts; true means both ClassUtils calls returned
                // without throwing, not that the bond has completed.
                ClassUtils.setPin(device.getClass(), device, strPsw);
                ClassUtils.createBond(device.getClass(), device);
                return true;
            } catch (Exception e) {
                Log.d("mylog", "setPiN failed!");
                e.printStackTrace();
            }

        }
        else {
            // A device that is already bonded counts as paired without setting a PIN again.
            return true;
        }
        return bRet;
    }

}
