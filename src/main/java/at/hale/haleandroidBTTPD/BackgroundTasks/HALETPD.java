/*
 * Manages a Bluetooth link to one device, identified by its MAC address, through a ConnectThread
 * that runs on its own thread. A broadcast receiver watches discovery and ACL events, ignores
 * other devices, and either restarts the connection thread or starts and cancels discovery to
 * regain the link. Callbacks from the connection arrive through IBTReceiveListener and are passed
 * on as the invoke* events of EventHandler_HaleTPD. The isConnected flag makes the connected and
 * disconnected events fire only on a change of state. Printing, trip data, taximeter state and
 * power settings go straight to the connection object.
 */
package at.hale.haleandroidBTTPD.BackgroundTasks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import at.hale.androidbtglobal.PowerSettings;
import at.hale.androidbtglobal.TaximeterState;
import at.hale.androidbtglobal.TripData;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HALETPD extends EventHandler_HaleTPD implements IBTReceiveListener 
{
	private final ConnectThread m_btCon;
	private final Context m_AndroidContext;
	protected final String m_devmac;
	/**
	 * Tracks whether the connected event has been raised; it is separate from
	 * m_btCon.isConnected(), which reports the connection object's own state.
	 */
	private boolean isConnected;

	public HALETPD(final BluetoothDevice _dev, final Context _AndroidContext) throws IOException 
	{
		m_AndroidContext = _AndroidContext;
		m_devmac = _dev.getAddress();

		m_btCon = new ConnectThread(_dev);
		isConnected = false;
		Initialize();
	}
	
    public HALETPD(final String _mac, final Context _AndroidContext) throws IllegalArgumentException, IOException 
    {
    	m_AndroidContext = _AndroidContext;
        m_devmac = _mac;

        m_btCon = new ConnectThread(_mac);
        Initialize();
	}
 
    private void Initialize()
    {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		m_AndroidContext.registerReceiver(m_bluetoothReceiver, filter);
		
		// The listener is added before the thread starts, so callbacks from the first connection
		// attempt already reach this object.
		m_btCon.addListener(this);
		
    	(new Thread(m_btCon)).start();
    }

    private final BroadcastReceiver m_bluetoothReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(final Context _context, final Intent _intent)
		{
			final String action = _intent.getAction();
			
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
			{
				Log.i("TPD BT-Action", "ACTION_DISCOVERY_STARTED");
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 
			{
				Log.i("TPD BT-Action", "ACTION_DISCOVERY_FINISHED");
				
				// After discovery ends with no raised connection and no attempt in progress, the
				// thread is restarted if the link is down; otherwise discovery is started again.
				if(!isConnected && m_btCon != null && !m_btCon.isConnecting() ) 
				{
					if(!m_btCon.isConnected())
						reconnect();
					else 
						startDiscovery();
				}
			}
			else 
			{
				BluetoothDevice dev = _intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				// Every other action carries a device extra; events for other MAC addresses are
				// logged and dropped, so nearby devices cannot trigger reconnects.
				if(!m_devmac.equals(dev.getAddress()))
				{
					Log.d("Foreign (" + dev.getAddress() + ") BT-Action", action);
					return;
				}
				
				Log.i("TPD BT-Action", action);
				
				if (BluetoothDevice.ACTION_FOUND.equals(action)) 
				{
					if (!isConnected && !m_btCon.isConnecting())
						reconnect();
					else
						cancelDiscovery();
				}
				else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) 
				{
					// The connected event is raised only when no attempt is in progress, but
					// discovery is cancelled in every case once the ACL link exists.
					if(m_btCon != null && !m_btCon.isConnecting() && !isConnected)
						connectedEvent();
				   cancelDiscovery();
				}
				else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
				{
					// Discovery is started after a drop so that a later ACTION_FOUND for this
					// device can trigger reconnect().
					disconnectedEvent();
					startDiscovery();
				}
			}
		}
	};
	
	/**
	 * A new Thread runs the same ConnectThread runnable after resetConnection(), so each reconnect
	 * starts a fresh run of its connect logic.
	 */
	private void reconnect() 
	{		
		if(m_btCon != null)
			m_btCon.resetConnection();
		
		(new Thread(m_btCon)).start();
	}
	
    private Boolean startDiscovery() 
    {
    	Boolean started = false;
		if(m_btCon != null)
			started = m_btCon.startDiscovery();

		return started;
	}
    
    private Boolean cancelDiscovery()
    {
    	Boolean canceled = false;
		if(m_btCon != null)
			canceled = m_btCon.cancelDiscovery();

		return canceled;
	}
    
	/*** GENERAL FUNCTIONS ***/
    
    public void disconnect() {
    	Log.i("TPD", "disconnect() started...");
    	
    	// Exceptions from unregistering are swallowed, so calling disconnect() a second time,
    	// after the receiver is already gone, does not throw.
    	try {
    		m_AndroidContext.unregisterReceiver(m_bluetoothReceiver);
		} catch (Exception e) { }
    	
    	if(m_btCon != null)
    		m_btCon.cancel();

    	// Raises the disconnected event directly, without checking or changing the isConnected
    	// flag.
    	invokeDisconnectedEvent();
		Log.i("TPD", "disconnect() done.");
    }
    
    public boolean isConnected()
    {
			// Reports the state held by the connection object, not the isConnected field.
			return m_btCon != null ? m_btCon.isConnected() : false;
    }
    
    /**
     * Any exception from write is reported as a NotConnected job error, and false is returned.
     */
    public boolean printJob(final PrintJob job) {
    	try {
    		m_btCon.write(job);
    		return true;
    	} catch (final Exception e) {
    		invokeJobError(job, JobError.NotConnected);
    	}
    	return false;
    }
    
    public boolean printAllAvailableCharacters() {
    	try {
    		final Printer printer = m_btCon.getPrinterVersion();
    		final PrintJob pj = new PrintJob();
    		
    		pj.SetAppendSpace(1);
    		
			if (printer.m_charset != null) {
				String allCharacters = "";

				// Each code 0–255 is written as a 4-byte big-endian int and decoded in the printer
				// charset; e.g. 65 gives bytes 0, 0, 0, 65. In a single-byte charset trim strips
				// the three leading NULs and leaves one character. Codes that decode to anything
				// but one non-control character, including 32 because trim removes it, are
				// skipped.
				for (int i = 0; i < 256; i++) {
					final ByteBuffer bb = ByteBuffer.allocate(4);
					bb.putInt(i);
					final String value = new String(bb.array(), printer.m_charset).trim();
					
					if (value.length() == 1) {
						final char character = value.charAt(0);
						
						if (!Character.isISOControl(character))
							allCharacters += character;
					}
				}
				pj.printString(allCharacters);
			}
			else {
				// Used when the printer reports no charset; the printable ASCII range followed by
				// a fixed list of further characters.
				final String allCharacters = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~" +
											 "\u20ac\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u00ea\u00eb\u00e8\u00ef\u00ee\u00ec\u00c4\u00c5\u00c9\u00c6\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00d6\u00dc\u00a2\u00a3\u00a5\u00c2\u0192\u00e1\u00ed\u00f3\u00fa\u00f1" +
											 "\u00d1\u0151\u0171\u00d3\u00da\u0150\u00bd\u00bc\u0170\u00ab\u00bb\u00cd" +
											 "\u00c1\u2593\u2502\u2524\u0100\u0112\u012a\u0136\u0122\u0145\u00bf\u00a1" +
											 "\u2510\u2514\u2534\u252c\u251c\u2500\u253c\u00c0\u00c7\u255a\u2554\u2569\u2566\u2560\u2550\u256c" +
											 "\u00b8\u00f0\u00d0\u00ca\u00cb\u00c8\u0131\u00f8\u00ce\u00cf\u2518\u250c\u2588\u2584\u00a6\u00cc\u2580" +
											 "\u00e6\u00df\u00d4\u00d2\u03a3\u00d5\u00b5\u00fe\u00de\u00d8\u00db\u00d9\u00fd\u00dd\u00af\u00b4" +
											 "\u00b1\u2265\u2264\u00be\u00a7\u00f7\u2248\u00ba\u00a8\u00b7\u00b9\u00b3\u00b2\u00a9\u02c7";

				pj.printString(allCharacters);
			}
			
			// The result of printJob is not checked; true only means the job was built and passed
			// on without an exception here.
			printJob(pj);
			
    		return true;
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    public TripData getStoredTripReportData() {
    	return m_btCon.getStoredTripReportData();
    }
    
    public TaximeterState getTaximeterState(final Boolean ignoreStopped) {
    	return m_btCon.getTaximeterState(ignoreStopped);
    }
    
    public boolean setBtPowerSettings(final PowerSettings settings) {
    	return m_btCon.setBtPowerSettings(settings);
    }
    
    public PowerSettings getBtPowerSettings() {
    	return m_btCon.getBtPowerSettings();
    }
    
    public boolean isPrinterReady() {
    	return m_btCon.isPrinterReady();
    }
    
    /*** TEST FUNCTIONS ***/
    
    public void testConnection() {
    	m_btCon.testConnection();
    }

	@Override
	/*** EVENTHANDLER ***/
	
	public void connectedEvent() {
		// Raises the connected event only on a change from not connected, so repeated callbacks do
		// not duplicate it.
		if(!isConnected) { 
			Log.i("TPD", "TpdConnected");
			isConnected = true;
			invokeConnectedEvent();
		}
	}

	@Override
	public void disconnectedEvent() {
		if(isConnected) {
			Log.i("TPD", "TpdDisconnected");
			isConnected = false;
			invokeDisconnectedEvent();
		}
	}

	@Override
	public void paperEmptyEvent() {
		Log.e("Paper", "PaperEmpty");
	}

	@Override
	public void printJobStartedEvent() {
		Log.e("Paper", "JobStarted");
	}

	@Override
	public void jobComplededEvent(PrintJob _job) {
		invokeJobCompleted(_job);
	}

	@Override
	public void jobErrorEvent(PrintJob _job, JobError _error) {
		invokeJobError(_job, _error);		
	}
}
