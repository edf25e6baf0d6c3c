/*
 * Keeps one RFCOMM Bluetooth socket to a printing device and runs print jobs, status probes and
 * module settings over it. tryConnect opens the socket, retrying up to three times, then raises
 * the inherited connected event or starts discovery. write spawns a worker thread that greets the
 * device, checks paper, acquires it byte by byte with XON/XOFF flow control, sends chunks sized by
 * a buffer query with timed pauses, and reports completion or a JobError. Every exchange writes a
 * request and collects the reply with read_with_timeout on the shared m_mSocket. The query methods
 * return defaults while m_isPrinting is set.
 */
package at.hale.haleandroidBTTPD.BackgroundTasks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import at.hale.androidbtglobal.PowerSettings;
import at.hale.androidbtglobal.TaximeterState;
import at.hale.androidbtglobal.TripData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * Implements Runnable so that run() can perform tryConnect's blocking connect off the caller's
 * thread; connected, completed and error notifications go through the invoke methods inherited
 * from EventHandler_BTReceive.
 */
class ConnectThread extends EventHandler_BTReceive implements Runnable {
    private final BluetoothAdapter m_BluetoothAdapter ;
    /**
     * Null whenever no socket is open: resetConnection clears it, and tryConnect's retry loop
     * continues only while it is null.
     */
    private BluetoothSocket m_mSocket;
    /**
     * Set by the write worker for the length of a job and cleared at its end; volatile so that
     * other threads calling testConnection, isPrinterReady or the status queries see the change
     * and stay off the socket.
     */
    private volatile boolean m_isPrinting = false;
    private final BluetoothDevice m_device;
    
    static final String LOGTAG = "ConnectThread";
    /**
     * Milliseconds of silence after which read_with_timeout gives up; the window restarts with
     * every byte received.
     */
    private static int INTER_RX_TIMEOUT = 300;
    /**
     * Upper bound in milliseconds on waiting for XON after acquire_printer has received XOFF.
     */
    private static long XON_TIMEOUT = 20000;
    /**
     * Standard software flow-control characters: XOFF asks the sender to pause and XON lets it
     * resume.
     */
    private static int XON = 0x11;
    private static int XOFF = 0x13;
    /**
     * Only cancel() assigns this field (to true), so after a cancel any later tryConnect skips its
     * connect loop and falls through to startDiscovery.
     */
    private volatile boolean cancelled;
    private volatile boolean isConnecting;
    /**
     * Lets turn_off_echo run its exchange once per connection; tryConnect clears it so each new
     * link starts again.
     */
    private boolean m_isEchoTurnedOff;
    
    /**
     * Only stores the device and the default adapter; no socket is opened until tryConnect runs.
     */
    ConnectThread(BluetoothDevice _device) throws IOException {
        m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        m_device = _device;
        isConnecting = false;
        m_isEchoTurnedOff = false;
    }

    /**
     * BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed address, so
     * a bad MAC fails here before any thread is started.
     */
    ConnectThread (String _mac) throws IOException, IllegalArgumentException
    {
        this(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(_mac));
    }

    public void run() {
        tryConnect();
    }

    /**
     * Tries up to three times to create and connect an RFCOMM socket for Global_Settings.MY_UUID.
     * For example, if all three connect() calls throw, the method pauses 500 ms after each failure
     * and then starts discovery instead of raising an error event.
     */
    void tryConnect() {
        Boolean isConnected = false;
        isConnecting = true;
        m_isEchoTurnedOff = false;
        // Discovery slows down connect() on Android, so it is stopped before the first attempt.
        m_BluetoothAdapter.cancelDiscovery();
        int attempts = 0;
        // The loop ends on success, after the third attempt, once cancel() has been called, or
        // when a socket already exists (m_mSocket non-null).
        while (attempts < 3 && m_mSocket == null && isConnected == false && cancelled == false ) {
            attempts++;
            try {
                // The device is looked up again by address on every attempt, and each attempt gets
                // a fresh socket.
                BluetoothDevice device = m_BluetoothAdapter.getRemoteDevice(m_device.getAddress());
                m_mSocket = device.createRfcommSocketToServiceRecord(Global_Settings.MY_UUID);
                if (m_mSocket != null)
                {
                    m_mSocket.connect();
                    isConnected = true;
                }
            } catch (IOException _connectException) {
                Log.e("BluetoothSocket", "TPD - Could not connect: " + _connectException.getLocalizedMessage());
                // Closes the half-open socket and sets it to null. Without this, the m_mSocket ==
                // null condition would end the loop after the first failure.
                resetConnection();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }
        isConnecting = false;
        // Failure does not raise an event; startDiscovery is called instead.
        if(isConnected)
            invokeConnectedEvent();
        else
            startDiscovery();
    }
    
    public Boolean isConnecting()
    {
        return isConnecting;
    }
    
    /**
     * Sets the flag before closing the socket, so a tryConnect that is still running makes no
     * further attempts after its current connect() fails.
     */
    public void cancel() {
        Log.i("Bluetooth", "cancel() started...");
        cancelled = true;
        this.resetConnection();
        this.cancelDiscovery();
        Log.i("Bluetooth", "cancel() done.");
    }
    

    /**
     * Closes the input stream, the output stream and then the socket, each in its own try, so that
     * one failing close does not skip the others.
     */
    public void resetConnection()
    {
        try {
        	Log.i("Bluetooth", "ResetConnection Close Streams started...");
            if (m_mSocket != null) {
                try {
                	Log.i("Bluetooth", "getInputStream close started...");
                    m_mSocket.getInputStream().close();
                	Log.i("Bluetooth", "getInputStream close done.");
                } catch (Exception e) {
                	Log.e("Bluetooth", "getInputStream Exception" + e.getLocalizedMessage());
                }
            }
            if (m_mSocket != null) {
                try {
                	Log.i("Bluetooth", "getOutputStream close started...");
                    m_mSocket.getOutputStream().close();
                	Log.i("Bluetooth", "getOutputStream close done.");
                } catch (Exception e) {
                	Log.e("Bluetooth", "getOutputStream Exception" + e.getLocalizedMessage());
                }
            }
            if (m_mSocket != null) {
                try {
                	Log.i("Bluetooth", "m_mSocket close started...");
                    m_mSocket.close();
                	Log.i("Bluetooth", "m_mSocket close done.");
                } catch (Exception e) {
                	Log.e("Bluetooth", "m_mSocket Exception" + e.getLocalizedMessage());
                }
                // Nulling the field makes isConnected report false and allows tryConnect to create
                // a new socket.
                m_mSocket = null;
            }
        } catch (Exception inStreamEx) {
        	Log.i("Bluetooth", "ResetConnection Exception..." + inStreamEx.getLocalizedMessage());
        }
    	Log.i("Bluetooth", "ResetConnection Close Streams done.");
    }    
    
    
    /**
     * Returns false when there is no adapter; otherwise returns what
     * BluetoothAdapter.startDiscovery reports.
     */
    public Boolean startDiscovery()
    {
        Boolean started = false;
        if (m_BluetoothAdapter != null) {
          started = m_BluetoothAdapter.startDiscovery();
        }
        return started;
    }

    public Boolean cancelDiscovery()
    {
        Boolean cancelled = false;
        if (m_BluetoothAdapter != null) {
            cancelled = m_BluetoothAdapter.cancelDiscovery();
        }
        return cancelled;
    }
    
    /**
     * BluetoothSocket.isConnected exists only from API level 14, so older platforms are always
     * reported as connected.
     */
    boolean isConnected() {
       return  Build.VERSION.SDK_INT < 14 ? true : m_mSocket == null ? false : m_mSocket.isConnected();
    }


    /**
     * Probes the link on a separate thread: one greeting, and a second one 200 ms later if the
     * first fails. Only failures are reported, as a NotConnected job error with no job. Nothing is
     * sent while a job is printing.
     */
    void testConnection() {
        if (!m_isPrinting) {
            new Thread() {
                public void run() {
                    JobError error = JobError.NoError;
                    try {
                        if (!ConnectThread.this.greet_tpd(m_mSocket)) {
                            try {
                            	sleep(200);
                            } catch (InterruptedException e) {}

                            if (!ConnectThread.this.greet_tpd(m_mSocket))
                                error = JobError.NotConnected;
                        }
                    } catch (IOException e) {
                        error = JobError.NotConnected;
                    }
                    if (!error.equals(JobError.NoError))
                    	invokeJobError(null,error);
                }
             }.start();
        }
    }
    
	/**
	 * Synchronous form of testConnection that blocks the caller for the greetings. It returns true
	 * without probing while a job is printing, because the worker owns the socket then.
	 */
	boolean isPrinterReady()
    {
		Boolean connectionOk = false;
		if(!m_isPrinting)
		{
	        try {
	            if (!ConnectThread.this.greet_tpd(m_mSocket)) {
			    	SystemClock.sleep(200);
				    if(greet_tpd(m_mSocket)) {
				    	connectionOk = true;
				    }
	            }
	            else
	            	connectionOk = true;
	        } catch (IOException e) {
	        }
		}
		else
			connectionOk = true;
		
		return connectionOk;
	}


    /**
     * Slots the device does not fill stay 0, so a short reply gives a string of dataLengthToRead
     * characters padded with NUL characters.
     */
    String read(int dataLengthToRead){
        int buf[] = new int[dataLengthToRead];
        read_with_timeout(m_mSocket, buf, INTER_RX_TIMEOUT);
        String retValue = new String(buf,0,dataLengthToRead);
        return retValue;
    }

    /**
     * The connection check runs on the caller's thread. Everything else runs on a new worker
     * thread per job, and the result is reported through invokeJobCompleted or invokeJobError.
     */
    void write(final PrintJob job) throws TimeoutException {
        if(m_mSocket.isConnected() == false)
        {
            invokeJobError(job, JobError.NotConnected);
        }
        else
        new Thread()
        {
            public void run() {
                // Jobs are serialized: a worker that finds another job printing holds the monitor
                // while it polls once a second. Further workers therefore block on the monitor
                // until the flag clears and the waiting worker claims it.
                synchronized (ConnectThread.this) {
                    while(m_isPrinting) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    m_isPrinting = true;
                }
                JobError error = JobError.NoError;
                try {
                    // Same two-greeting check as testConnection, 200 ms apart; a failed second
                    // greeting or an IOException marks the job NotConnected.
                    if (!ConnectThread.this.greet_tpd(m_mSocket)) {
                        try {
                            sleep(200);
                        } catch (InterruptedException e) {}
                        if (!ConnectThread.this.greet_tpd(m_mSocket))
                            error = JobError.NotConnected;
                    }
                } catch (IOException e) {
                    error = JobError.NotConnected;
                }

                if(error.equals(JobError.NoError))
                {
                    // checkOutOffPaper returns 0 only for paper out, so this condition means
                    // exactly that. The acquisition below still runs, but the chunk loop needs
                    // NoError to send anything.
                    if (!(checkOutOffPaper(m_mSocket) != 0)) {
                        error = JobError.PaperOut;
                        clear_rx_buff(m_mSocket);
                    }
                    // Text jobs are turned into a queue of byte values in the charset reported by
                    // getPrinterVersion; raw jobs send bytesToPrint as they are.
                    if(!job.printBytes) {
                        Printer version = getPrinterVersion(m_mSocket);
                        Queue<Integer> printqueue = job.toPrintable(version.m_charset);
                        boolean acquired = false;
                        Integer maxNumOfFailes = 3;
                        Integer currentNumOfFailes = 0;
                        Integer numOfBytesWritten = 0;
                        Integer numOfBytesToWrite = printqueue.size();
                        
                        // Up to three acquisition attempts, each taking the next byte from the
                        // queue. A successful attempt counts that byte as written.
                        while (!acquired && currentNumOfFailes < maxNumOfFailes && numOfBytesWritten < numOfBytesToWrite) {
                            acquired = acquire_printer(m_mSocket,  printqueue.poll());
                            if(!acquired)
                                Log.e("ConnectThread", "not able to aquire printer" );
                            else
                                numOfBytesWritten++;
                            currentNumOfFailes++;
                        }
                        if (acquired) {
                            // Each pass asks the device for its free buffer space and sends at
                            // most that many bytes. For example, a reply of 28 with 10 bytes left
                            // shrinks the chunk to 10.
                            while (error.equals(JobError.NoError) &&  numOfBytesWritten < numOfBytesToWrite) {
                                boolean printHaleSpecialCommand = false;
						        // getAvailBufferSize falls back to 0x1C when no single-byte reply
						        // arrives.
						        Integer buffersize = getAvailBufferSize(m_mSocket);
						        Log.i("ConnectThread", "buffersize:"+ buffersize.toString());
						        // A reply of 0 sends nothing, and the loop queries again straight
						        // away.
						        if (buffersize > 0) {
                    				int numOfBytesToWriteLeft = numOfBytesToWrite-numOfBytesWritten;
                    				if(buffersize>numOfBytesToWriteLeft)	
                    				{
                    					buffersize = numOfBytesToWriteLeft;
            					        Log.i("ConnectThread", "buffersize changed to:"+ buffersize.toString());
                    				}
					                if (!(checkOutOffPaper(m_mSocket) != 0))
					                    error = JobError.PaperOut;

					                if (error.equals(JobError.NoError)) {
					                    try {
						                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
							                // When a 0x04 byte is seen, buffersize is set to i+2
							                // so that the chunk ends after the byte that follows
							                // it. For example, with buffersize 20 and 0x04 at i=5,
							                // buffersize becomes 7 and indices 0 to 6 are sent.
							                for (int i = 0; i <  buffersize && printqueue.size() > 0; i++){
							                	int element = printqueue.poll();
							                	stream.write(element);
							                    // a special command ends the chunk after the following byte
							                    if(element == 0x04)
							                    {
							                        printHaleSpecialCommand = true;
					                    		buffersize = i+2;
							                    }
							                }
							                byte[] buff = stream.toByteArray();
							                writeBuffer(m_mSocket, buff);
                    						// The counter grows by the possibly shortened chunk
                    						// size, so the loop condition and later chunk sizes
                    						// follow what was actually sent.
                    						numOfBytesWritten = numOfBytesWritten + buffersize;
							                
							                if(printHaleSpecialCommand)
							                {
							                	// After a chunk that holds the special command, the
							                	// worker pauses a fixed 2.5 seconds instead of the
							                	// pause calcDelay computes from the byte count.
							                	SystemClock.sleep(2500);
							                }
                                            else
                                            {
                                                int delay = calcDelay(buffersize);
                                                SystemClock.sleep(delay);
                                            }
					                    } catch (IOException e) {
					                    	error = JobError.NotConnected;
					                    }
					                }
						        }
				            }
                        }
                    }
                    else
                    {
                        // Same protocol as the text branch, but it indexes the array rather than
                        // polling a queue. A failed acquisition therefore retries the same byte,
                        // because numOfBytesWritten is not advanced.
                        Boolean acquired = false;
                        Integer maxNumOfFailes = 3;
                        Integer currentNumOfFailes = 0;
                        Integer numOfBytesWritten = 0;
                        Integer numOfBytesToWrite = job.bytesToPrint.length;
                        
                        while (!acquired && currentNumOfFailes < maxNumOfFailes && numOfBytesWritten < numOfBytesToWrite) {
                            acquired = acquire_printer(m_mSocket,  job.bytesToPrint[numOfBytesWritten]);
                            if(!acquired)
                                Log.e("ConnectThread", "not able to aquire printer" );
                            else
                                numOfBytesWritten++;
                            currentNumOfFailes++;
                        }
                        if (acquired) {
                            while (error.equals(JobError.NoError) &&  numOfBytesWritten < numOfBytesToWrite) {
                                boolean printHaleSpecialCommand = false;
						        Integer buffersize = getAvailBufferSize(m_mSocket);
						        Log.i("ConnectThread", "buffersize:"+ buffersize.toString());
						        if (buffersize > 0) {
                    				int numOfBytesToWriteLeft = numOfBytesToWrite-numOfBytesWritten;
                    				if(buffersize>numOfBytesToWriteLeft)	
                    				{
                    					buffersize = numOfBytesToWriteLeft;
            					        Log.i("ConnectThread", "buffersize changed to:"+ buffersize.toString());
                    				}

					                if (!(checkOutOffPaper(m_mSocket) != 0))
					                    error = JobError.PaperOut;

                                    
					                if (error.equals(JobError.NoError)) {
					                    try {
					                    	{
							                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                // Indices start at the bytes already written. With
                                                // 0x04 the chunk is cut after the next byte: for
                                                // example, with 100 written, buffersize 20 and 0x04
                                                // at i=103, buffersize becomes 5 and bytes 100 to
                                                // 104 go out.
                                                for (int i = numOfBytesWritten; i < numOfBytesWritten + buffersize && i < job.bytesToPrint.length; i++){
                                                	int element = job.bytesToPrint[i];
                                                	stream.write(element);
                                                    // a special command ends the chunk after the following byte
                                                    if(element == 0x04) {
                                                        printHaleSpecialCommand = true;
                                				        buffersize = i - numOfBytesWritten + 2;
                                			        }
                                                }
                                                byte[] buff = stream.toByteArray();
                                                writeBuffer(m_mSocket, buff);
                                				numOfBytesWritten = numOfBytesWritten + buffersize;
                                                if(printHaleSpecialCommand)
                                                {
                                                	SystemClock.sleep(2500);
                                                }
                                                else
                                                {
                                                    int delay = calcDelay(buffersize);
                                                    SystemClock.sleep(delay);
                                                }
					                        }
					                    } catch (IOException e) {
					                    	error = JobError.NotConnected;
					                    }
					                }
						        }
				            }
                        }
                    }
                }
                

                // wait_for_rxbuf_empty returns 1 once the device reports it has finished, 0 on
                // paper out and -1 when it cannot be reached; anything but 1 is reported as
                // NotConnected.
                if(error.equals(JobError.NoError) && 1 != wait_for_rxbuf_empty(m_mSocket))
                    error = JobError.NotConnected;

                // A final paper check, so that paper running out during the last chunk still fails
                // the job.
                if(error.equals(JobError.NoError) && checkOutOffPaper(m_mSocket) == 0 )
                {
                    error = JobError.PaperOut;
                    clear_rx_buff(m_mSocket);
                }
                

            	// The busy flag is cleared before the callbacks, so a handler can query status or
            	// submit the next job without seeing the device as busy.
            	m_isPrinting = false;
                if (error.equals(JobError.NoError))
                	invokeJobCompleted(job);
                else
                	invokeJobError(job,error);
            }
        }.start();
    }

    /**
     * Sends a greeting and expects two specific bytes at positions 0 and 1. Finding them at
     * positions 1 and 2 instead means the device echoed the greeting back first, so echo is
     * switched off and the greeting counts as successful. With no reply the zero-filled buffer
     * fails both tests.
     */
    private boolean greet_tpd(BluetoothSocket _socket) throws IOException {
        int buf[] = new int[3];
        boolean printerOK = true;
        writeBuffer(_socket, new byte[] {});
        read_with_timeout(_socket, buf, INTER_RX_TIMEOUT);

        if (!((buf[0] == 0x4d) && (buf[1] == 0x4c))) {

            // reply shifted by one byte: the printer echoes what it receives
            if ( (buf[1] == 0x4d) && (buf[2] == 0x4c) )
                turn_off_echo(_socket);
            else {
                Log.e("", "No tpd connected");
                printerOK = false;
            }
        }
        
        return printerOK;
    }

    /**
     * Writes the whole array starting at offset 0.
     */
    private void writeBuffer(BluetoothSocket _socket, byte[] buffer) throws IOException {
        writeBuffer(_socket, buffer, 0, buffer.length);
    }
    
    /**
     * A null or disconnected socket is only logged, and the call returns normally. Only exceptions
     * from the stream are rethrown, and callers turn those into NotConnected or -1.
     */
    private void writeBuffer(BluetoothSocket socket, byte[] buffer, int offset, int count) throws IOException {
        Log.i(LOGTAG, "Start writing...");
        OutputStream tmpOut = null;
        try {
            if(socket != null && socket.isConnected()){
                tmpOut = socket.getOutputStream();
                if(tmpOut != null) {
                    tmpOut.write(buffer,offset,count);
                    Log.i(LOGTAG, "Chars written: " + new String(buffer,offset,count));
                }else
                    Log.e(LOGTAG, "writeBuffer Error: Outputstream is null.");
            }else
                Log.e(LOGTAG, "writeBuffer Error: Could not write to buffer because socket is null or not connected.");
        } catch (Exception ex) {
            Log.e(LOGTAG, "writeBuffer Exception: " + ex.getLocalizedMessage());
            throw ex;
        }
    }
    
    /**
     * A 50 ms base plus the transmit time at 150 bytes per second. For example, 28 bytes give
     * 28/150 = 0.187 s, so 50 + 186 = 236 ms.
     */
    private int calcDelay(int numOfbytesSent)
    {
        int msofDelay = 50;
        double bytesPerSecond = 150;
        double secondsDouble = numOfbytesSent/bytesPerSecond;
        msofDelay += (int)(secondsDouble * 1000);
        Log.i("ConnectThread" , "numOfbytesSent: " + numOfbytesSent + ", calcDelay:" + msofDelay);
        return msofDelay;
    }

    /**
     * Polls available() rather than blocking in read(), so the call returns once the array is full
     * or ms pass with no new byte. For example, with a 3-slot array, bytes at 0 and 100 ms and
     * then silence return 2 at about 400 ms. Exceptions are swallowed and polling continues until
     * the deadline.
     */
    private int read_with_timeout(BluetoothSocket _socket, int[] _c, int ms) {
        int r = 0;
        long timeout = System.currentTimeMillis() + ms;
        int cnt = _c.length;
        while ((cnt != 0) && (timeout > System.currentTimeMillis()) ) {
            try {
                while (_socket.getInputStream().available() > 0) {
                    _c[r] = _socket.getInputStream().read();
                    Log.i("ConnectThread", "Char read: " + Integer.toHexString(_c[r]).toString());
                    r++;
                    cnt--;
                    timeout = System.currentTimeMillis() + ms;
                }
            } catch (Exception e) {
            }
        }
        return r;
    }

    /**
     * Public entry point that queries the current socket.
     */
    public Printer getPrinterVersion() {
        return getPrinterVersion(m_mSocket);
    }


    /**
     * First collects up to two leftover bytes so that they do not shift the reply. It then sends
     * the version request and passes up to 23 reply bytes to Printer. A failed write is only
     * logged, and the read still happens.
     */
    private Printer getPrinterVersion(BluetoothSocket _socket) {
		int buf[] = new int[2];
        read_with_timeout(_socket, buf, INTER_RX_TIMEOUT);
        buf = new int[23];
        try {
            writeBuffer(_socket, new byte[] {});
        } catch (IOException e) {
            e.printStackTrace();
        }
        read_with_timeout(_socket, buf, INTER_RX_TIMEOUT);
        return new Printer(buf);
    }
    
    /**
     * Returns null while printing, or unless exactly 20 reply bytes arrive. The payload is handed
     * to TripData after the two leading values 4 and 11 that its constructor is given here.
     */
    public TripData getStoredTripReportData(){
        TripData trip = null;
        if (!m_isPrinting) {
            try {
				this.turn_off_echo(m_mSocket);
			} catch (IOException e) { }
            
        	int buf[] = new int[20];
            try {
                writeBuffer(m_mSocket, new byte[] {});
                if (read_with_timeout(m_mSocket, buf, INTER_RX_TIMEOUT) == 20) {
                    int retValue[] = new int[22];
                    retValue[0] = 4;
                    retValue[1] = 11;
                    System.arraycopy(buf,0,retValue,2,buf.length);
                    trip = new TripData(retValue);
                }
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        }
		return trip;
    	
    }
    
	/**
	 * Exactly one reply byte is accepted: '1' gives ForHire, '2' gives Hired and '3' gives
	 * Stopped, or ForHire when ignoreStopped is true. A longer reply, an unexpected byte or an
	 * active print job leaves Unknown.
	 */
	public TaximeterState getTaximeterState(Boolean ignoreStopped){
		TaximeterState taximeterState = TaximeterState.Unknown;

		if (!m_isPrinting) {
			try {
				this.turn_off_echo(m_mSocket);
			} catch (IOException e) { }

			int buf[] = new int[20];
			try {
				writeBuffer(m_mSocket, new byte[] {});
				if (read_with_timeout(m_mSocket, buf, INTER_RX_TIMEOUT) == 1) {
					switch ((char)(buf[0]))
					{
						case '1' :
							taximeterState = TaximeterState.ForHire;
							break;
						case '2' :
							taximeterState = TaximeterState.Hired;
							break;
						case '3' :
							if( ignoreStopped)
								taximeterState = TaximeterState.ForHire;
							else
								taximeterState = TaximeterState.Stopped;
							break;
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return taximeterState;
	}

    /**
     * Succeeds only when the reply is exactly "CMD\r\n" within the 1000 ms silence window.
     * setBtPowerSettings and getBtPowerSettings require this step before sending a command.
     */
    private boolean enterCommandMode() {
        boolean commandModeEntered = false;
        
    	int[] buf =  new int[5];
        try {
            writeBuffer(m_mSocket, new byte[] {});
            int numOfBytesRead = read_with_timeout(m_mSocket, buf, 1000);
            if ((numOfBytesRead == 5)&&(buf[0] == (byte)'C') && (buf[1] == (byte)'M') && (buf[2] == (byte)'D') && (buf[3] == (byte)'\r') && (buf[4] == (byte)'\n')) {
            	commandModeEntered = true;
            }
        } catch (IOException e) {
			e.printStackTrace();
		}
        
    	return commandModeEntered;
    }

    /**
     * Reads up to 50 bytes with a longer 2000 ms window; a reply shorter than two bytes yields an
     * empty string.
     */
    private String getFirmwareVersion() {
        String fwVersion = "";
        try {
			int[] buf =  new int[50];
			writeBuffer(m_mSocket, new byte[] {});
			int numOfBytesRead = read_with_timeout(m_mSocket, buf, 2000);
			if (numOfBytesRead >= 2)
			{
                fwVersion = new String(buf, 0, numOfBytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fwVersion;
    }

    private Boolean hasOldFirmware() {
        Boolean hasOldFirmware = false;
        String fwVersion = getFirmwareVersion();
        if (fwVersion.startsWith(""))
            hasOldFirmware = true;
        return hasOldFirmware;
    }

    /**
     * Does nothing and returns false unless command mode is entered. Otherwise it picks a command
     * for the firmware kind and level, and counts as successful only on an exact "AOK\r\n" reply.
     * The module is then rebooted whatever the reply was.
     */
    public boolean setBtPowerSettings(PowerSettings powerSettings) {
        boolean successful = false;
        if (enterCommandMode()) {
        	byte[] bs = new byte[] {};
        	String cmd = "";
        	Boolean hasOldFirmware = hasOldFirmware();
        	
        	if (hasOldFirmware) {
	        	switch (powerSettings) {
	            case Low:
	                cmd = "";
	                break;
	            case Middle:
	                cmd = "";
	                break;
	            case High:
	                cmd = "";
	                break;
	            default:
	                cmd = "";
	                break;
	        	}
        	} else {
	        	switch (powerSettings) {
	            case Low:
	                cmd = "";
	                break;
	            case Middle:
	                cmd = "";
	                break;
	            case High:
	                cmd = "";
	                break;
	            default:
	                cmd = "";
	                break;
	        	}
        		
        	}
        	
        	bs = cmd.getBytes();
            try {
				int[] buf =  new int[5];
				writeBuffer(m_mSocket, bs);
				int numOfBytesRead = read_with_timeout(m_mSocket, buf, 2000);
				if ((numOfBytesRead == 5)&&(buf[0] == (byte)'A') && (buf[1] == (byte)'O') && (buf[2] == (byte)'K') && (buf[3] == (byte)'\r') && (buf[4] == (byte)'\n')) {
					successful = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
            // This path reboots the module instead of calling exitCommandMode.
            rebootBtModule();
        }
    	return successful;
    }

	/**
	 * Drops the last two bytes of a reply of up to six bytes and compares the rest in upper case.
	 * For example, the four bytes "10\r\n" give "10", which maps to High. The meaning of "4"
	 * depends on hasOldFirmware. exitCommandMode is called afterwards, and its result is not
	 * checked.
	 */
	public PowerSettings getBtPowerSettings() {
		PowerSettings settings = PowerSettings.Unknown;
    	if (enterCommandMode()) {
    		String cmd = "";
    		Boolean hasOldFirmware = hasOldFirmware();
    		
    		byte[] bs = cmd.getBytes();
            try {
    			writeBuffer(m_mSocket, bs);
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
            
        	int[] buf =  new int[6];
            int numOfBytesRead = read_with_timeout(m_mSocket, buf, 2000);
            
            // When fewer than two bytes arrive, Math.max keeps the string length at 0; each byte
            // is masked to 0..255 before use.
            int[] ubuffer = new int[numOfBytesRead];
            for (int i = 0; i < numOfBytesRead-2; i++)
              ubuffer[i] = buf[i] & 0xFF;

    		String response = new String(ubuffer, 0, Math.max(numOfBytesRead-2, 0)).toUpperCase();
            if (response.equals("10")) {
            	settings = PowerSettings.High;
            } else  if (response.equals("")) {
            	if(hasOldFirmware)
            		settings = PowerSettings.Middle;
            	else {
                 settings = PowerSettings.Low;
                      }
            } else  if (response.equals("")) {
            	settings = PowerSettings.Low;
            } else  if (response.equals("4")) {
            	if(hasOldFirmware)
            		settings = PowerSettings.High;
            	else
                settings = PowerSettings.Middle;
            }

            exitCommandMode();
    	}
        return settings;
    }

    /**
     * Sends the reboot command without waiting for a reply; a write failure is only logged.
     */
    public void rebootBtModule() {
        String cmd = "";
		byte[] bs = cmd.getBytes();
        try {
			writeBuffer(m_mSocket, bs);
		} catch (IOException e) {
			e.printStackTrace();
		}
        Log.i("Bluetooth", "try to reboot tpd bluetooth module");
    }

	/**
	 * Returns true only on an exact "END\r\n" reply within 1000 ms.
	 */
	private boolean exitCommandMode() {
        boolean commandModeExit = false;
        
	    int[] buf =  new int[5];
	    try {
	    	writeBuffer(m_mSocket, new byte[] {});
            int numOfBytesRead = read_with_timeout(m_mSocket, buf, 1000);
            if ((numOfBytesRead == 5)&&(buf[0] == (byte)'E') && (buf[1] == (byte)'N') && (buf[2] == (byte)'D') && (buf[3] == (byte)'\r') && (buf[4] == (byte)'\n')) {
            	commandModeExit = true;
            }
        } catch (IOException e) {
			e.printStackTrace();
		}
        
        return commandModeExit;
    }    
    /**
     * Sends byte c and treats INTER_RX_TIMEOUT of silence as acceptance. After XOFF it waits for
     * XON for up to XON_TIMEOUT and then resends the same byte; any other reply byte also causes a
     * resend. The method returns false only on an IOException, so it keeps resending as long as
     * every attempt gets a reply.
     */
    private boolean acquire_printer(BluetoothSocket _socket, int c) {
        int again = 1;
        int[] rx =  new int[1];
        Log.i("acquire", "try to acquire printer\n");


        // resend until the printer stays silent after a byte
        while (again == 1) {
            try {
                byte character = (byte)c;
                writeBuffer(_socket, new byte[] {character});
                int cnt = read_with_timeout(_socket, rx, INTER_RX_TIMEOUT);
                switch (cnt) {
                    case 0:
                        again = 0;
                        break;
                    case 1:
                        if (rx[0] == XOFF) {
                            Log.i("acquire", "acquire_printer XOFF received\n");
                            long timeout_xon = System.currentTimeMillis() + XON_TIMEOUT;
                            // Each poll takes up to the 300 ms read window plus a 100 ms sleep, so
                            // about fifty polls fit into the 20 s limit.
                            while (0 == read_till_xon(_socket) && timeout_xon > System.currentTimeMillis()) {
                    			try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}
                            }
                        }
                        break;
                    default: 
                    	{
                    		Log.e("ConnectThread", "printer acquired bytes read:"+cnt+"; " + new String(rx,0,cnt));
                    		break;
                    	}
                }

            } catch (IOException e) {
                return false;
            }
        }
        Log.i("acquire", "printer acquired\n");
        return true;
    }

    /**
     * Sends the echo-off command once per connection and collects up to two reply bytes. The flag
     * is set whatever the reply, so it is not retried until tryConnect clears it.
     */
    private void turn_off_echo(BluetoothSocket _socket) throws IOException {
        if (m_isEchoTurnedOff == false) {
            Log.i("acquire", "echo received, turning echo mode off!\n");
            writeBuffer(_socket, new byte[] {});
            int rx[] = new int[2];
            read_with_timeout(_socket, rx, INTER_RX_TIMEOUT);
            m_isEchoTurnedOff = true;
        }
    }

    /**
     * A single read attempt: it returns 1 only when the one byte received is XON. rx starts at 0,
     * so no reply returns 0.
     */
    private int read_till_xon(BluetoothSocket _socket) {
        int reallyReceived = 0;
        int[] rx =  new int[1];
        int call_cnt = 0;
        Log.i("","read till xon while (called "+(call_cnt++)+" times)");
        read_with_timeout(_socket, rx, INTER_RX_TIMEOUT);
        {
            if (rx[0] == XON) {
                Log.i("","read_till_xon while read 0x%x (%c) cnt=%d\n");
                reallyReceived = 1;
            }
        }
        return reallyReceived;
    }
    
    /**
     * The reply byte is the number of bytes the device can take. A failed write is only logged,
     * and no single-byte reply gives 0x1C.
     */
    private int getAvailBufferSize(BluetoothSocket _socket)
    {
        int[] buf =  new int[1];
        try {
            writeBuffer(_socket, new byte[] {});
        } catch (IOException e) {
            Log.e("getAvailBufferSize","IOException");
            e.printStackTrace();
            
        }
        return (1 == read_with_timeout(_socket, buf, INTER_RX_TIMEOUT)) ? buf[0] : 0x1C;
    }

    /**
     * Returns 0 for paper out, 1 otherwise and -1 when the request cannot be written, and callers
     * treat -1 like paper present. With a two-byte reply the second byte is the status. With no
     * reply, 0xF0 is substituted, which has bit 3 clear and so counts as paper present.
     */
    private int checkOutOffPaper(BluetoothSocket _socket)
    {
        int c[] = new int[2];
        int ret = -1;
        try {
            writeBuffer(_socket, new byte[] {});
        } catch (IOException e) {
            return -1;
        }
        int l = read_with_timeout(_socket,c,INTER_RX_TIMEOUT);
        switch (l) {
            case 0:
                c[0] = 0xf0;
                break;
            case 2:
                c[0] = c[1];
                break;
        }
        if ((c[0] & (1 << 3)) > 0) {
            Log.e("papercheck", "printer out of paper");
            clear_rx_buff(_socket);
            ret = 0;
        }
        else  ret = 1;
        return ret;
    }

    /**
     * Only sends the clearing command; no caller checks the result.
     */
    private boolean clear_rx_buff(BluetoothSocket _socket)
    {
        try {
            writeBuffer(_socket, new byte[] {});
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    
    /**
     * Polls the status every 100 ms. Bit 3 (value 8) means paper out and returns 0, bit 1 (value
     * 2) ends the wait with 1, and no reply or a failed write returns -1. For example, statuses
     * 0x00, 0x00, 0x02 take three polls and return 1, and 0x0A returns 0.
     */
    private int wait_for_rxbuf_empty(BluetoothSocket _socket)
    {
        int ret = 0;
        int c[] = new int[2];

        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            c[0] = 6;
            try {
                writeBuffer(_socket, new byte[] {});
            } catch (IOException e) {
                return -1;
            }
            int l = read_with_timeout(_socket,c,INTER_RX_TIMEOUT);
            switch (l) {
                case 0:
                    return -1;
                // Falls through to case 1 on purpose, so a two-byte reply is checked using its
                // second byte.
                case 2:
                    c[0] = c[1];
                case 1:
                    Log.e("", "received status" + c[0]);
                    if ((c[0] & (1 << 3)) > 0) {
                        Log.e("", "printer out of paper");
                        clear_rx_buff(_socket);
                        return ret;
                    }

                    break;
            }

        } while ((c[0] & (1<<1)) == 0);
        Log.i("", "printer DONE\n");
        ret = 1;
        return ret;
    }
}
