package cz.alnolix.ingpcl.services;

import android.bluetooth.BluetoothDevice;

import cz.alnolix.ingpcl.db.Closure;
import cz.alnolix.ingpcl.db.InternalTripData;
import cz.alnolix.ingpcl.db.Transaction;

import java.util.List;
import java.util.Set;

/**
 * This interface is package-private. It adds terminal, transaction, closure and trip-data
 * operations to the start and stop calls.
 */
interface IInternalService extends  IIngCZService {

    /**
     * Listing paired bluetooth terminals.
     * @return set of {@link BluetoothTerminal}s
     */
    public Set<BluetoothTerminal> listPairedTerminals();
    /**
     * Activates a bluetooth terminal.
     * @param btDev bluetooth device
     * @return true if activated successfully
     */
    public boolean activateTerminal(BluetoothDevice btDev);

    /**
     * Initiates TM initialization process.
     * @param rsltReporter callback interface for messages/dialogs shown during the process
     * @param rsltCallback callback interface that will report the result of the process
     */
    void doInitialization(UpdatableGUI rsltReporter,
                          StorableResult rsltCallback);

    /**
     * Initiates terminal capabilities enquiry.
     * @param rsltReporter callback interface for messages/dialogs shown during the process
     * @param rsltCallback callback interface that will report the result of the process
     */
    void doTermCapab(UpdatableGUI rsltReporter,
                     StorableResult rsltCallback);

    /**
     * Initiates closure process.
     * @param rsltReporter callback interface for messages/dialogs shown during the process
     * @param rsltCallback callback interface that will report the result of the process
     */
    void doClosure(UpdatableGUI rsltReporter,
                   StorableResult rsltCallback);

    /**
     * Initiates a sell transaction.
     *
     * @param strAmount
     *            sell amount
     * @param strCurr
     *            sell currency
     * @param strRmsg
     *            text the user should see
     * @param rsltCallback
     *            callback interface that will report the result of the process
     */
    public void doSellTrx(String strAmount, String strCurr,
                          String strRmsg, StorableTRXResult rsltCallback,
                          String freeField);

    /**
     * Initiates a refund transaction.
     *
     * @param strAmount
     *            refund amount
     * @param strCurr
     *            refund currency
     * @param rsltCallback
     *            callback interface that will report the result of the process
     */
    public void doRefundTrx(String strAmount, String strCurr,
                            StorableTRXResult rsltCallback,
                            String freeField);

    /**
     * Initiates a transaction reversal process.
     *
     * @param strAmount
     *            amount to show on prompt to user
     * @param strCurr
     *            currency to show on prompt to user
     * @param rsltCallback
     *            callback interface that will report the result of the process
     * @param revTrx
     *            details about the transaction to revert
     * @param bConfirmReceipt
     *            whether the POS has already confirmed receipt
     */
    public void doReversalTrx(String strAmount, String strCurr,
                              StorableTRXResult rsltCallback, Transaction revTrx,
                              boolean bConfirmReceipt, String freeField);

    /**
     * Initiates an RLM transaction.
     * @param rsltCallback
     *            callback interface that will report the result of the process
     */
    public void doRLMTrx(StorableTRXResult rsltCallback);

    /**
     * Obtain list of all transactions (valid and reversed ones) processed so far.
     */
    public List<Transaction> getTrxAll();

    /**
     * Obtain list of all closures processed so far.
     */
    public List<Closure> getClsAll();

    /**
     * Saves new trip data
     * @param newTripData new trip data that was created
     */
    public void createTD(InternalTripData newTripData);

    /**
     * Stores changes to a trip already passed to createTD, such as a status set by paidByCard or
     * paidByCash.
     */
    public void updateTD(InternalTripData tripData);

    /**
     * Returns all stored trips. Sorting them with InternalTripData.compareTo puts the latest end
     * time first.
     */
    public List<InternalTripData> getTdsAll();

}
