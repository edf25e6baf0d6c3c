package at.hale.haleandroidbtreader.BackgroundTasks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import at.hale.androidbtglobal.PowerSettings;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Verbindung zu einem Taximeter stellt sicher, dass automatisch alle Daten
 * gesammelt und Events abgesetzt werden
 *
 * In der Klasse EventHandler_Taximeter_Data_Receive kann sich ein Callback
 * definiert werden um einfach die Daten zu empfangen.
 *
 */
public class TaximeterReader extends EventHandler_Taximeter_Data_Receive implements IBTReceiveListener {

    /**
     * volatile so the receiver, polling and connection threads all see the same reference.
     */
    private volatile ConnectThread m_btCon;
    /**
     * While true, a failed command-mode start is not reported as not available.
     */
    private boolean m_isConnecting = true;
    private final ReadBluetoothBox m_BluetoothBox;
    /**
     * These are static and are kept so TaximeterConnected can restart polling with the last
     * values.
     */
    private static long m_polling_interval;
    private static long m_busyMul;
    private ScheduledFuture m_pollingTimerHandle;
    private final ScheduledExecutorService m_scheduler =
    			Executors.newSingleThreadScheduledExecutor();
    protected final String m_devmac;
    private final Context m_AndroidContext;
    BT_Module m_btModule;
    /**
     * Cleared when a command step times out or throws. Later steps of the same tick see it and
     * stop early. Set to true again at each tick's command-mode start and at polling start.
     */
    private boolean m_notrestart = true;

    /**
     * Guards the connect and disconnect events so each fires once per state change.
     */
    private volatile boolean m_isConnected;

    /**
     * Taximeterverbindung typsicher anlegen
     *
     * @param _dev
     * @param _AndroidContext
     * @throws IOException
     */
    public TaximeterReader(BluetoothDevice _dev, Context _AndroidContext, BT_Module _btModule) throws IOException {
        m_btModule = _btModule;
        m_AndroidContext = _AndroidContext;
        m_btCon = new ConnectThread(_dev);
        m_BluetoothBox = new ReadBluetoothBox(m_btCon,this,this);
        m_devmac = _dev.getAddress();
        m_isConnected = false;
        // This must come last, because it registers the receiver, which reads m_devmac, and starts
        // the connection thread.
        Initialize();
    }

    /**
     * Taximeterverbindung über übergebenen MAC-Adresse anlegen
     *
     * @param _mac
     * @param _AndroidContext
     * @throws IOException
     */
    public TaximeterReader(String _mac, Context _AndroidContext, BT_Module _btModule) throws IllegalArgumentException, IOException {
        m_btModule = _btModule;
        m_AndroidContext = _AndroidContext;
        m_btCon = new ConnectThread(_mac);
        m_BluetoothBox = new ReadBluetoothBox(m_btCon,this,this);
        m_devmac = _mac;
        m_isConnected = false;
        Initialize();
    }

    /**
     * Initialisiert den Eventhandler und startet die Bluetoothverbindung in eigenem Thread
     */
    private void Initialize() {
        // Registerieren den Eventhandler fuer BroadcastReceiver von BT geaenderten Status setzen
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        m_AndroidContext.registerReceiver(m_bluetoothReceiver, filter);

        // Unseren Eventhandler eintragen um die Empfangenen Zeichen zu verarbeiten
        m_btCon.addListener(this);

        // Bluetoothverbindung versuchen herzustellen
        new Thread(m_btCon).start();
    }

    /**
     * Disconnected geöffnete Verbindungen und meldet Event
     */
    public void disconnect() {
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered, for
            // example on a second call. It is caught so cancel still runs.
            m_AndroidContext.unregisterReceiver(m_bluetoothReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        m_btCon.cancel();
        // The event fires only if the state was connected.
        TaximeterDisconnected();
        m_scheduler.shutdown();
    }

    /**
     *
     * @return Aktueller Verbindungsstatus der BT-Verbindung
     */
    public boolean isConnected() {
        return m_btCon != null ? m_btCon.isConnected() : false;
    }

    /**
     * Pollt in einem Taktintervall die Daten
     *
     * @param _intervall
     */
    public void start_stop_PollingDataSet(final long _intervall, final long _busyMul) {
        // This call toggles: it starts when there is no handle or it is cancelled, and otherwise
        // stops. When stopping, the arguments are ignored.
        if (m_pollingTimerHandle == null || m_pollingTimerHandle.isCancelled()) {
            final Runnable checkNewBtConTimer = new Runnable() {
                // This counter lives in the Runnable, so every polling start begins at zero.
                int i = 0;
                public void run() {
                    if (m_btModule == BT_Module.ROVING) {
                        // While the box is BUSY, up to _busyMul + 1 ticks in a row are skipped,
                        // then the tick polls anyway. With _busyMul 2 and 5000 ms, three ticks (15
                        // s) are skipped and the fourth polls. The counter resets whenever a tick
                        // proceeds.
                        if (i <= _busyMul && m_BluetoothBox.m_state == ReadBluetoothBox.STATE.BUSY) {
                            i++;
                            return;
                        }
                        else {
                            i = 0;
                        }

                        // Zuerst in den CMD-Modus wechseln
                        StartCMDModeAndWait();

                        // A working command mode ends the initial connecting phase.
                        if(m_notrestart) {
                            m_isConnecting = false;
                        }

                        // Unavailability is reported only after command mode has worked once since
                        // polling started. After a failure the GPIO request returns at once, but
                        // leaving command mode is still tried.
                        if (!m_notrestart && !m_isConnecting)
                        {
                            invoke_TaximeterNotAvailable();
                        }

                        // Das TaxaStatus abfragen
                        RequestGPIOandWait();

                        // Den CMD-Modus verlassen
                        EndCMDModeAndWait();
                    } else if (m_btModule == BT_Module.WHITEBOX) {
                        // The WHITEBOX module needs no command mode. A failed request is dropped,
                        // and the next tick asks again.
                        try {
                            m_BluetoothBox.requestTaxa();
                            m_BluetoothBox.requestStatus();
                        } catch (TimeoutException | IOException e) {
                        }
                    }
                }
            };
            // The first tick runs immediately (delay 0), so the requested state is reset before
            // scheduling.
            m_BluetoothBox.ResetRequestedState();

            m_notrestart = true;
            m_isConnecting = true;

            m_polling_interval = _intervall;
            m_busyMul = _busyMul;
            // The interval has a floor of 5000 ms, so a request of 1000 becomes 5000.
            if (_intervall < Global_Settings.MIN_POLLING_INTERVALL) {
                m_polling_interval = Global_Settings.MIN_POLLING_INTERVALL;
            }

            // The scheduler has a single thread and runs at a fixed rate, so ticks never overlap.
            // A slow tick delays the next one instead.
            m_pollingTimerHandle = m_scheduler.scheduleAtFixedRate(checkNewBtConTimer, 0, m_polling_interval, TimeUnit.MILLISECONDS);
        }
        else {
            cancelPollingTimer();
            m_pollingTimerHandle = null;
        }
    }

    /**
     * Bricht das Pollen ab und verlässt den CMD-Modus
     */
    private void cancelPollingTimer() {
        Log.i("cancelPollingTimer", "Timer wird abgebrochen...");
        if (m_pollingTimerHandle != null && !m_pollingTimerHandle.isCancelled()) {
            // cancel(true) interrupts a tick that is currently running.
            m_pollingTimerHandle.cancel(true);
            Log.i("cancelPollingTimer", "Timer abgebrochen.");
            try {
                // Leaves command mode so the module is not left in it after polling stops.
                m_BluetoothBox.stopCMDMode(true);
            } catch (TimeoutException | IOException e) {
            }
        }
    }

    /**
     * Beendet den CommandMode
     */
    private void EndCMDModeAndWait() {
        boolean command = true;

        // stopCMDMode is retried every 5 ms for up to 1 s, then the code waits up to another 1 s
        // for isincmdMode to clear.
        long endtime = System.currentTimeMillis() + 1000;
        try {
            while (command) {
                if (!m_BluetoothBox.stopCMDMode()) {
                    command = true;
                } else {
                    command = false;
                    break;
                }

                if (endtime < System.currentTimeMillis()) {
                    break;
                }
                Thread.sleep(5);
            }
        } catch (TimeoutException | IOException | InterruptedException _e) {
        }

        // Warten bis Kommano beendet wurde
        endtime = System.currentTimeMillis() + 1000;
        while (m_BluetoothBox.isincmdMode) {
            if (!m_notrestart || endtime < System.currentTimeMillis()) {
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Bringt den Satelliten in den CommandModus und wartet darauf,
     * bis er eingeschaltet ist
     */
    private void StartCMDModeAndWait() {
        m_notrestart = true;

        long endtime = System.currentTimeMillis() + 1000;
        boolean command = true;
        // Den Kommandomodus aufrufen
        try {
            while (command) {
                // The deadline is checked before each attempt. Running out marks the tick as
                // failed.
                if (endtime < System.currentTimeMillis()) {
                    m_notrestart = false;
                    break;
                }

                if (m_BluetoothBox.startCMDMode()) {
                    command = false;
                }
                else {
                    command = true;
                }

                Thread.sleep(5);
            }
        } catch (TimeoutException | IOException | InterruptedException _e) {
            m_notrestart = false;
        }

        // Warten bis der Kommandomodus eingeschaltet ist
        endtime = System.currentTimeMillis() + 1000;
        while (!m_BluetoothBox.isincmdMode && m_notrestart) {
            if (endtime < System.currentTimeMillis()) {
                // Reaching this deadline counts as a lost link. TaximeterDisconnected fires only
                // if currently connected, and it cancels the polling timer from inside this very
                // tick.
                TaximeterDisconnected();
                m_notrestart = false;
                break;
            }

            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Bringt den Satelliten in den Serial-Passthrough-Modus und wartet darauf,
     * bis er eingeschaltet ist
     */
    private void StartSerialPassthroughAndWait() {
        boolean command = true;

        // Den Serial-Passthrough-Modus aufrufen
        long endtime = System.currentTimeMillis() + 1000;
        try {
            while (command && m_notrestart) {
                if (!m_BluetoothBox.serialpassthouCMDMode()) {
                    command = true;
                }
                else {
                    command = false;
                    break;
                }

                if (endtime < System.currentTimeMillis()) {
                    m_notrestart = false;
                    break;
                }

                Thread.sleep(5);
            }
        } catch (TimeoutException | IOException | InterruptedException _e) {
            m_notrestart = false;
        }

        // Warten bis der Serial-Passthrough-Modus eingeschaltet ist
        endtime = System.currentTimeMillis() + 1000;
        while (!m_BluetoothBox.isinSerialPassthough && m_notrestart) {
            if (endtime < System.currentTimeMillis()) {
                m_notrestart = false;
                break;
            }

            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Fordert den GPIO-Status beim Taximeter an
     */
    private void RequestGPIOandWait() {
        boolean command = true;

        // Den GPIO-Status anfordern
        long endtime = System.currentTimeMillis() + 1000;
        try {
            // This loop is skipped entirely when an earlier step of the tick has failed.
            while (command && m_notrestart) {
                if (!m_BluetoothBox.requestGPIOStatus()) {
                    command = true;
                }
                else {
                    command = false;
                    break;
                }

                if (endtime < System.currentTimeMillis()) {
                    m_notrestart = false;
                    break;
                }

                Thread.sleep(5);
            }
        } catch (TimeoutException | IOException | InterruptedException _e) {
            m_notrestart = false;
        }

        // Warten bis der GPIO-Status empfangen wurde
        endtime = System.currentTimeMillis() + 1000;
        // Waits up to 1 s for the box to flag the GPIO answer. A timeout marks the tick as failed.
        while (!m_BluetoothBox.successfullyrequestetGPIO && m_notrestart) {
            if (endtime < System.currentTimeMillis()) {
                m_notrestart = false;
                break;
            }

            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Setzt die Übertragungsintervalle zum Satellite
     *
     * @param _settings
     * @return
     */
    public boolean setBtPowerSettings(final PowerSettings _settings) {
        return m_btCon.setBtPowerSettings(_settings);
    }

    /**
     * Gibt die Einstellungen für die Transmitzeiten zurück
     *
     * @return
     */
    public PowerSettings getBtPowerSettings() {
        return m_btCon.getBtPowerSettings();
    }

    /**
     * Liefert den Status für das Pollen der Daten
     */
    public boolean isPollingDataSet() {
        // A handle cancelled by a disconnect counts as not polling.
        return !(m_pollingTimerHandle == null || m_pollingTimerHandle.isCancelled());
    }

    /**
     * Wenn der Speicher vom GC freigegeben wird,
     * muss das Pollen beendet werden.
     *
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        if (!(m_pollingTimerHandle == null || m_pollingTimerHandle.isCancelled())) {
            cancelPollingTimer();
        }

        super.finalize();
    }

    /**
     * Empfangene Daten werden hier nicht verarbeitet
     */
    @Override
    public void dataReceived(String _s) {
    }

    /**
     * Versendet an alle registrierten Listener, dass die Bluetoothverbindung hergestellt wurde
     */
    @Override
    public synchronized void TaximeterConnected() {
        Log.i("Taximeter","TaximeterConnected");

        // Vermeiden, dass ConnectionStart mehrfach getriggert wird
        if(!m_isConnected) {
            m_isConnected = true;

            if (m_pollingTimerHandle != null && m_pollingTimerHandle.isCancelled()) {
                start_stop_PollingDataSet(m_polling_interval, m_busyMul);
            }

            invoke_BluetoothConnectedEvent();
        }
    }

    /**
     * Versendet an alle registrierten Listener, dass die Bluetoothverbindung geschlossen oder verloren wurde
     */
    @Override
    public synchronized void TaximeterDisconnected() {
        Log.i("Taximeter","TaximeterDisconnected");

        // Vermeiden, dass ConnectionEnded mehrfach getriggert wird
        if(m_isConnected) {
            m_isConnected = false;

            // The handle is cancelled but kept, so the next TaximeterConnected can restart
            // polling.
            cancelPollingTimer();

            invoke_BluetoothDisconnectedEvent();
        }
    }

    /**
     * Startet den Bluetooth-Reconnect
     */
    private void reconnect() {
        // Resette Verbindung
        if (m_btCon != null) {
            // The same ConnectThread is reset before it runs again on a new thread.
            m_btCon.resetConnection();
        }

        // Baue neue Verbindung auf
        new Thread(m_btCon).start();
    }

    /**
     * Starte die Suche nach einem Taximeter per Bluetooth
     * @return boolean started
     */
    private Boolean startDiscovery() {
        Boolean started = false;

        if(m_btCon != null) {
            started = m_btCon.startDiscovery();
        }

        return started;
    }

    /**
     * Beende eine laufende Bluetoothsuche
     * @return boolean cancelled
     */
    private Boolean cancelDiscovery() {
        Boolean cancelled = false;

        if(m_btCon != null) {
            cancelled = m_btCon.cancelDiscovery();
        }

        return cancelled;
    }

    /**
     * Ereignisverarbeitung für Bluetoothstatus
     */
    private final BroadcastReceiver m_bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context _context, Intent _intent) {
            String action = _intent.getAction();
            BluetoothDevice dev;

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) { // Alle BT-Suchen werden geloggt
                Log.i("Taximeter BT-Action", "ACTION_DISCOVERY_STARTED");
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // Wenn die BT-Suche fertig ist
                Log.i("Taximeter BT-Action", "ACTION_DISCOVERY_FINISHED");
                // Acts only when not connected and no attempt is in progress. If the link is down
                // it reconnects, otherwise it searches again.
                if(!m_isConnected && m_btCon != null && !m_btCon.isConnecting()) {
                    if(!(m_btCon.isConnected())) {
                        reconnect();
                    } else {
                        startDiscovery();
                    }
                }
            }
            else { // Alle Bluetooth-Ereignisse anderer Geräte
                // Only the three device actions reach this branch, and each of them carries
                // EXTRA_DEVICE.
                dev = _intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Only the actions from the Taximeter BluetoothDevice
                if(m_devmac.equals(dev.getAddress())) {
                    Log.i("Taximeter BT-Action", action);

                    // Wenn Taximeter gefunden wurde, versuche Verbindung aufzubauen
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        if(!m_isConnected && !m_btCon.isConnecting()) {
                            reconnect();
                        } else {
                            cancelDiscovery();
                        }
                    }
                    // Wenn das Taximeter verbunden ist, setze Status verbunden
                    else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                        // No connect event is raised while the ConnectThread is still connecting.
                        // Discovery is stopped either way.
                        if(m_btCon != null && !m_btCon.isConnecting() && !m_isConnected)
                        {
                            TaximeterConnected();
                        }
                        cancelDiscovery();
                    }
                    // Wenn das Taximeter abgemeldet wird setze Status getrennt und suche weiter
                    else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        TaximeterDisconnected();
                        // Searching again lets a later ACTION_FOUND reconnect.
                        startDiscovery();
                    }
                }
                else {
                    Log.d("Foreign ("+dev.getAddress()+") BT-Action", action);
                }
            }
        }
    };

    /**
     * Moegliche Arten von Modulen
     */
    public static enum BT_Module {
        WHITEBOX,
        ROVING
    }
}
