/*
 * Runs a request/response exchange over one connected Bluetooth link. Request methods write a
 * command and record in m_requested which answer is awaited. The link calls dataReceived for each
 * incoming chunk, which adds the text to m_response until the expected answer is complete, then
 * forwards it through the taximeter event handler and returns to IDLE. How answers are recognised
 * depends on the reader's module type: WHITEBOX answers are matched by exact length, while ROVING
 * traffic also carries unrequested trip data and command-mode replies. Only one request is
 * outstanding at a time, unless a call is forced or the previous request's 1000 ms deadline has
 * passed.
 */
package at.hale.haleandroidbtreader.BackgroundTasks;

import android.util.Log;

import at.hale.androidbtglobal.TripData;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

class ReadBluetoothBox implements IBTReceiveListener {

    ConnectThread m_connectedBox = null;
    final EventHandler_Taximeter_Data_Receive m_dataReceivedHandler;
    /**
     * Text collected since the last clear. The version, taxa and status requests clear it before
     * writing, while the GPIO, command-mode and passthrough requests do not.
     */
    StringBuilder m_response = new StringBuilder();
    TaximeterReader m_taximeterReader = null;
    /* True while an incomplete trip waits for completion */
    boolean tripincomplete = false;
    /**
     * Time at which the current incomplete trip text was first seen; it is read only while
     * tripincomplete is true.
     */
    long incomopleteFirstTime;
    /* Timeout before new Request is possible*/
    long endTimeMillis = System.currentTimeMillis();
    /**
     * In ROVING mode this follows each GPIO status answer and becomes FREE after a trip is
     * forwarded. Unforced command-mode calls require it to be FREE.
     */
    STATE m_state = STATE.FREE;
    /* State for Blocking Statemashine so no data will get lost*/
    REQUESTS m_requested = REQUESTS.IDLE;
    /**
     * Expected answer length for the pending request. Status, GPIO and command requests set it,
     * and it is passed on with a status event.
     */
    int m_requestedLength = 0;
    boolean isincmdMode = false;
    boolean isinSerialPassthough = false;
    /* Is set when get Status was successfully completed. */
    boolean successfullyrequestetGPIO = false;


    /**
     * Subscribes to the link's receive events immediately, so chunks that arrive afterwards go to
     * dataReceived. The reader is consulted on every chunk for its module type.
     */
    ReadBluetoothBox(ConnectThread _connectedBox, EventHandler_Taximeter_Data_Receive _dataReceivedHandler, TaximeterReader _reader){
        this.m_connectedBox = _connectedBox;
        this.m_connectedBox.addListener(this);

        this.m_dataReceivedHandler = _dataReceivedHandler;

        this.m_taximeterReader = _reader;
    }

    boolean requestVersion() throws TimeoutException, IOException {
        return requestVersion(false);
    }

    /**
     * Sends the version query if nothing is pending, _force is set, or the previous deadline has
     * passed. Example: a request at t=10,000 ms sets the deadline to 11,000, so an unforced call
     * at 10,500 with VERS still pending returns false, while one at 11,001 is sent.
     */
    boolean requestVersion(boolean _force) throws TimeoutException, IOException {
        boolean success = false;
        if((m_requested == REQUESTS.IDLE)||_force||endTimeMillis <System.currentTimeMillis()){
            endTimeMillis = System.currentTimeMillis()+Global_Settings.TIMEOUT;
            m_requested = REQUESTS.VERS;
            m_response.delete(0,m_response.length());
            m_connectedBox.write(Global_Settings.READ_VERSION);
            success = true;
        }
        return success;
    }

    boolean requestTaxa() throws TimeoutException, IOException {
        return requestTaxa(false);
    }

    /**
     * Uses the same gate as requestVersion. The answer is expected as 66 characters holding three
     * 22-character trip records.
     */
    boolean requestTaxa(boolean _force) throws TimeoutException, IOException {
        boolean success = false;
        if((m_requested == REQUESTS.IDLE)||_force||endTimeMillis <System.currentTimeMillis()){
            endTimeMillis = System.currentTimeMillis()+Global_Settings.TIMEOUT;
            m_requested = REQUESTS.TAXA;
            m_response.delete(0,m_response.length());
            m_connectedBox.write(Global_Settings.READ_TAXA);
            success = true;
        }
        return success;
    }

    boolean requestStatus() throws TimeoutException, IOException {
        return requestStatus(false);
    }

    /**
     * Uses the same gate; the 5-character answer is matched later in the WHITEBOX branch.
     */
    boolean requestStatus(boolean _force) throws TimeoutException, IOException {
        boolean success = false;
        if((m_requested == REQUESTS.IDLE)||_force||endTimeMillis <System.currentTimeMillis()){
            endTimeMillis = System.currentTimeMillis()+Global_Settings.TIMEOUT;
            m_requested = REQUESTS.STATUS;
            m_requestedLength = Global_Settings.STATUS_LENGTH;
            m_response.delete(0,m_response.length());
            m_connectedBox.write(Global_Settings.READ_STATUS);
            success = true;
        }
        return success;
    }

    boolean requestGPIOStatus() throws TimeoutException, IOException {
        return requestGPIOStatus(false);
    }

    /**
     * Clears successfullyrequestetGPIO before the gate, so the flag reads false even when the
     * request is refused, until a 4-character ROVING answer sets it again.
     */
    boolean requestGPIOStatus(boolean _force) throws TimeoutException, IOException {
        boolean success = false;
        successfullyrequestetGPIO = false;
        if((m_requested == REQUESTS.IDLE)||_force||endTimeMillis <System.currentTimeMillis()){
            endTimeMillis = System.currentTimeMillis()+Global_Settings.TIMEOUT;
            m_requested = REQUESTS.GPIO;
            m_requestedLength = Global_Settings.GPIO_LENGTH;
            m_connectedBox.write(Global_Settings.READ_GPIO);
            success = true;
        }
        return success;
    }

    /**
     * An unforced start also needs m_state FREE and no pending request, so a BUSY taximeter blocks
     * it unless the previous deadline has already passed. The answer is expected as 5 characters.
     */
    boolean startCMDMode() throws TimeoutException, IOException {
        boolean success = false;
        if(((m_state == STATE.FREE) &&(m_requested == REQUESTS.IDLE))||endTimeMillis <System.currentTimeMillis()){
            endTimeMillis = System.currentTimeMillis()+Global_Settings.TIMEOUT;
            m_requested = REQUESTS.CMD;
            m_requestedLength = Global_Settings.RESPONSE_START_CMD;
            m_connectedBox.write(Global_Settings.START_CMD);
            success = true;
        }
        return success;
    }

    boolean startCMDMode(boolean _force) throws TimeoutException, IOException {
        boolean success = false;
        if(_force ||(((m_state == STATE.FREE) &&(m_requested == REQUESTS.IDLE))||endTimeMillis <System.currentTimeMillis())){
            endTimeMillis = System.currentTimeMillis()+Global_Settings.TIMEOUT;
            m_requested = REQUESTS.CMD;
            m_requestedLength = Global_Settings.RESPONSE_START_CMD;
            m_connectedBox.write(Global_Settings.START_CMD);
            success = true;
        }
        return success;
    }

    boolean stopCMDMode() throws TimeoutException, IOException {
        return stopCMDMode(false);
    }

    /**
     * Accepted when forced, when FREE and idle, or after the deadline. Completion is detected by
     * END anywhere in the buffer, not by length.
     */
    boolean stopCMDMode(boolean _force) throws TimeoutException, IOException {
        boolean success = false;
        if(_force ||(((m_state == STATE.FREE) &&(m_requested == REQUESTS.IDLE))||endTimeMillis <System.currentTimeMillis())){
            endTimeMillis = System.currentTimeMillis()+Global_Settings.TIMEOUT;
            m_requested = REQUESTS.ENDCMD;
            m_requestedLength = Global_Settings.RESPONSE_STOP_CMD;
            m_connectedBox.write(Global_Settings.STOP_CMD);
            success = true;
        }
        return success;
    }

    /**
     * Needs only an idle state or an expired deadline, not FREE. A 5-character answer marks the
     * link as being in serial passthrough.
     */
    boolean serialpassthouCMDMode() throws TimeoutException, IOException {
        boolean success = false;
        if(((m_requested == REQUESTS.IDLE))||endTimeMillis <System.currentTimeMillis()){
            endTimeMillis = System.currentTimeMillis()+Global_Settings.TIMEOUT;
            m_requested = REQUESTS.SERIAL_PASSTHROU;
            m_requestedLength = Global_Settings.RESPONSE_SERIAL_IN_CMD;
            m_connectedBox.write(Global_Settings.READ_SERIAL_IN_CMD);
            success = true;
        }
        return success;
    }

    /**
     * Called for every chunk the link delivers. It appends the chunk, then checks in a fixed order
     * whether the buffer now completes the pending answer. The checks compare exact lengths, so a
     * chunk that pushes the buffer past the expected length does not match.
     */
    @Override
    public void dataReceived(String _s) {
        m_response.append(_s);

        // WHITEBOX answers stay in the buffer after forwarding; the next version, taxa or status
        // request clears them.
        if(m_taximeterReader.m_btModule == TaximeterReader.BT_Module.WHITEBOX) {
            if ((m_requested == REQUESTS.VERS) && (m_response.length() == Global_Settings.VERSION_LENGTH)) {
                m_dataReceivedHandler.invoke_VersionReceivedEvent(m_response.toString());
                m_requested = REQUESTS.IDLE;
            }
            if ((m_requested == REQUESTS.TAXA) && (m_response.length() == Global_Settings.TAXA_LENGTH)) {
                // Splits the 66 characters at 22 and 44 into three trip records, each sent as its
                // own event.
                m_dataReceivedHandler.invoke_TaximeterDataReceivedEvent(m_response.toString().substring(0, Global_Settings.TAXA_SPLIT1));
                m_dataReceivedHandler.invoke_TaximeterDataReceivedEvent(m_response.toString().substring(Global_Settings.TAXA_SPLIT1, Global_Settings.TAXA_SPLIT2));
                m_dataReceivedHandler.invoke_TaximeterDataReceivedEvent(m_response.toString().substring(Global_Settings.TAXA_SPLIT2, Global_Settings.TAXA_LENGTH));
                m_requested = REQUESTS.IDLE;
            }
            if ((m_requested == REQUESTS.STATUS) && (m_response.length() == Global_Settings.STATUS_LENGTH)) {
                // m_requestedLength is 5 here, as set by requestStatus, and is then reset to 0.
                m_dataReceivedHandler.invoke_TaximeterLengthReceivedEvent(m_response.toString(), m_requestedLength);
                m_requestedLength = 0;
                m_requested = REQUESTS.IDLE;
            }

        }else if(m_taximeterReader.m_btModule == TaximeterReader.BT_Module.ROVING) {
            if((m_requested == REQUESTS.GPIO) && (m_response.length() == Global_Settings.GPIO_LENGTH)){
                Log.i("Respone", "Bluetooth GPIO Respone= " + m_response.toString());
                successfullyrequestetGPIO = true;
                // The status is parsed here to update m_state, while listeners receive the raw 4
                // characters and each builds its own TaximeterStatus.
                TaximeterStatus status = new TaximeterStatus(m_response.toString());
                m_dataReceivedHandler.invoke_TaximeterStatusReceivedEvent(m_response.toString());
                m_requested = REQUESTS.IDLE;
                if(!status.isFree()){
                    m_state = STATE.BUSY;
                }
                if(status.isFree()){
                    m_state = STATE.FREE;
                }
                m_response.delete(0,m_response.length());
            }

            // Trip detection runs on every chunk, whatever is pending. Any result above -2 counts
            // as a complete trip, and the whole buffer is forwarded and cleared. A result of -2
            // means an incomplete trip, and results below -2 leave the buffer untouched here.
            if(TripData.position_of_validTrip(m_response.toString())> -2){
                /* Exakter Trip im String gefunden:
                * 1. State Free
                * 2. Enfsenden des Trips
                * 3) String löschen
                * 4) tripimcomplete auf false setzen
                */
                m_state = STATE.FREE;
                m_dataReceivedHandler.invoke_TaximeterDataReceivedEvent(m_response.toString());
                tripincomplete =false;
                m_response.delete(0,m_response.length());
            }else if((TripData.position_of_validTrip(m_response.toString())==-2)){
                /* TripsString nicht vollständig:
                *  1) Wenn tripincomplete == true -> prüfe Zeitstempel, nach 1000ms den Trip trotzdem senden
                *  2) Wenn tripincomplete == false -> erstelle neuen Timestamp und setze tripincomplete auf true
                * */
                if(tripincomplete){
                    // An incomplete trip is forwarded as it is once 1000 ms have passed since it
                    // was first seen, and this is checked only when another chunk arrives.
                    // Example: first seen at t=5,000, a chunk at 5,800 keeps waiting and a chunk
                    // at 6,000 flushes it.
                    if((incomopleteFirstTime+1000L)<=System.currentTimeMillis() ){
                        m_state = STATE.FREE;
                        m_dataReceivedHandler.invoke_TaximeterDataReceivedEvent(m_response.toString());
                        tripincomplete =false;
                        m_response.delete(0,m_response.length());
                    }
                }else{
                    incomopleteFirstTime = System.currentTimeMillis();
                    tripincomplete = true;
                }
            }

            // Runs after trip detection, which may already have cleared the buffer. A 5-character
            // answer to START_CMD enters command mode.
            if((m_requested == REQUESTS.CMD) && (m_response.length() == Global_Settings.RESPONSE_START_CMD)){
                Log.i("Respone", "Bluetooth CMD Respone= " + m_response.toString());
                m_requested = REQUESTS.IDLE;
                isincmdMode = true;
                m_response.delete(0,m_response.length());
            }
            // END anywhere in the buffer ends any pending request, not only ENDCMD, and clears
            // both mode flags.
            if((m_requested != REQUESTS.IDLE) && (m_response.toString().contains(Global_Settings.RESPONSE_STOP_CMD_STRING))){
                Log.i("Respone", "Bluetooth ENDCMD Respone= " + m_response.toString());
                m_requested = REQUESTS.IDLE;
                isinSerialPassthough = false;
                isincmdMode = false;
                m_response.delete(0,m_response.length());
            }
            if((m_requested == REQUESTS.SERIAL_PASSTHROU) && (m_response.length() == Global_Settings.RESPONSE_SERIAL_IN_CMD)){
                Log.i("Respone", "Bluetooth SER Respone= " + m_response.toString());
                m_requested = REQUESTS.IDLE;
                isinSerialPassthough = true;
                m_response.delete(0,m_response.length());
            }
            /* '?' as answer: request not accepted, drop it */
            if((m_requested != REQUESTS.IDLE)&& (m_response.toString().contains("?"))){
                // Checked last, so a command, END or passthrough answer containing '?' has already
                // set IDLE above and is not dropped here.
                m_requested = REQUESTS.IDLE;
                m_response.delete(0,m_response.length());
            }
        }
    }

    @Override
    public void TaximeterConnected() {

    }

    @Override
    public void TaximeterDisconnected() {

    }

    /**
     * Forgets the pending request so the next unforced request is sent at once; the buffer is left
     * as it is.
     */
    public void ResetRequestedState(){
        this.m_requested = REQUESTS.IDLE;
    }

    /**
     * Used in ROVING mode, where it gates startCMDMode and stopCMDMode.
     */
    enum STATE{
        /* if in Roving Mode - is available to send Commands. */
        FREE,
        /* if in Roving Mode - is sending Data */
        BUSY
    }

    /**
     * Which answer dataReceived is waiting for; IDLE means none.
     */
    private enum REQUESTS{
        IDLE,
        TAXA,
        VERS,
        STATUS,
        GPIO,
        CMD,
        SERIAL_PASSTHROU,
        ENDCMD
    }
}
