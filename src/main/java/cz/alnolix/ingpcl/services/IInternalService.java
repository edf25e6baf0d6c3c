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
     * @param amount
     *            sell amount
     * @param extraamount
     *            extra amount
     * @param varSymbol
     *            variable symbol
     * @param store
     *            callback interface that will report the result of the process
     * @param curCode
     *            sell currency
     */
    public void doSellTrx(String amount, String extraamount,
                          String varSymbol, StorableTRXResult store,
                          String curCode);

    /**
     * Initiates a refund transaction.
     *
     * @param amount
     *            refund amount
     * @param varSymbol
     *            variable symbol
     * @param store
     *            callback interface that will report the result of the process
     * @param curCode
     *            refund currency
     */
    public void doRefundTrx(String amount, String varSymbol,
                            StorableTRXResult store,
                            String curCode);

    /**
     * Initiates a transaction reversal process.
     *
     * @param amount
     *            amount to show on prompt to user
     * @param varSymbol
     *            variable symbol
     * @param store
     *            callback interface that will report the result of the process
     * @param parentTrx
     *            details about the transaction to revert
     * @param isSgnCheckFail
     *            whether the reversal follows a failed signature check
     * @param curCode
     *            currency to show on prompt to user
     */
    public void doReversalTrx(String amount, String varSymbol,
                              StorableTRXResult store, Transaction parentTrx,
                              boolean isSgnCheckFail, String curCode);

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
