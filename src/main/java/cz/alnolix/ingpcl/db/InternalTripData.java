/*
 * Stores one trip's fare, extras, distances, times and flags as a row of the ORMLite table
 * "trip-data", together with a TripDataStatus that records payment. The public constructor copies
 * a TripData snapshot. The protected no-argument constructor lets ORMLite build instances when
 * reading rows. Status moves from NEW to PAID_BY_CARD or PAID_BY_CASH through paidByCard or
 * paidByCash, and isProcessable tells whether that move is still open. Sorting puts the trip with
 * the latest end time first.
 */
package cz.alnolix.ingpcl.db;

import at.hale.androidbtglobal.TripData;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * Trip data stored in the local database together with its payment status.
 */
@DatabaseTable(tableName = "trip-data")
public class InternalTripData implements Serializable, Comparable<InternalTripData> {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled in by the database when the row is created; the constructor never sets it, so it
	 * stays 0 until the object is stored.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /**
     * Added to fareOfTrip to form the price in toShortString and getFullPrice;
     * totalFaresWithoutExtra is only copied and printed.
     */
    @DatabaseField(canBeNull = false, columnName = "extras-of-trip")
    private int extrasOfTrip;
    @DatabaseField(canBeNull = false, columnName = "fare-of-trip")
    private int fareOfTrip;
    @DatabaseField(canBeNull = false, columnName = "total-fares-without-extra")
    private int totalFaresWithoutExtra;
    @DatabaseField(canBeNull = false, columnName = "trip-end-distance")
    private double tripEndDistance;
    @DatabaseField(canBeNull = false, columnName = "trip-end-time")
    private Date tripEndTime;
    @DatabaseField(canBeNull = false, columnName = "trip-number")
    private int tripNumber;
    @DatabaseField(canBeNull = false, columnName = "trip-start-distance")
    private double tripStartDistance;
    @DatabaseField(canBeNull = false, columnName = "trip-start-time")
    private Date tripStartTime;

    @DatabaseField(canBeNull = false, columnName = "credit-trip")
    private boolean creditTrip;
    @DatabaseField(canBeNull = false, columnName = "euro")
    private boolean euro;
    @DatabaseField(canBeNull = false, columnName = "fixed-price-trip")
    private boolean fixedPriceTrip;
    @DatabaseField(canBeNull = false, columnName = "seat-sensor-activated")
    private boolean seatSensorActivated;
    @DatabaseField(canBeNull = false, columnName = "valid")
    private boolean valid;

    @DatabaseField(canBeNull = false, columnName = "text-repre")
    private String textRepre;
    /**
     * After construction, only paidByCard and paidByCash change this, and only while it is NEW.
     */
    @DatabaseField(canBeNull = false, columnName = "trip-status")
    private TripDataStatus status;

    protected InternalTripData() {

    }

    /**
     * Copies each value out of td, so later changes to td do not reach this object; td and both of
     * its time getters must return non-null.
     */
    public InternalTripData(TripData td, TripDataStatus status) {
        this.extrasOfTrip = td.getExtrasOfTrip();
        this.fareOfTrip = td.getFareOfTrip();
        this.totalFaresWithoutExtra = td.getTotalFaresWithoutExtras();
        this.tripEndDistance = td.getTripEndDistance();
        // The long that normalize(false) returns is taken as milliseconds since the epoch for the
        // new Date; the start time on the next lines is converted the same way.
        this.tripEndTime = new Date(td.getTripEndTime().normalize(false));
        this.tripNumber = td.getTripNumber();
        this.tripStartDistance = td.getTripStartDistance();
        this.tripStartTime = new Date(td.getTripStartTime().normalize(false));
        this.creditTrip = td.isCreditTrip();
        this.euro = td.isEURO();
        this.fixedPriceTrip = td.isFixedPriceTrip();
        this.seatSensorActivated = td.isSeatSensorActivated();
        this.valid = td.isValid();

        // Currently unused
        this.textRepre = "";

        this.status = status;
    }

    public String toShortString() {
        String ret;

        // For example, extras 20 and fare 150 give "Price: 170 CZK" followed by the end date on a
        // second line.
        ret =  "Price: " + (extrasOfTrip + fareOfTrip) + " CZK\r\n"
                + "Date: " + tripEndTime.toString();

        return ret;
    }

    @Override
    public String toString() {

        String ret;

        ret =   "Internal Trip Data contain: \r\n"
                    + "Extras of Trip: " + this.extrasOfTrip + "\r\n"
                    + "Fare of Trip: " + this.fareOfTrip + "\r\n"
                    + "Total Fares Without Extra: " + this.totalFaresWithoutExtra + "\r\n"
                    + "Trip Start Distane: " + this.tripStartDistance + "\r\n"
                    + "Trip Start time: " + this.tripStartTime.toString() + "\r\n"
                    + "Trip End Distane: " + this.tripEndDistance + "\r\n"
                    + "Trip End time: " + this.tripEndTime.toString() + "\r\n"
                    + "Trip Number: " + this.tripNumber + "\r\n"
                    + "Is credit trip? " + Boolean.toString(this.creditTrip) + "\r\n"
                    + "Is EURO? " + Boolean.toString(this.euro) + "\r\n"
                    + "Is fixed price trip? " + Boolean.toString(this.fixedPriceTrip) + "\r\n"
                    + "Is seat sensor activated? " + Boolean.toString(this.seatSensorActivated) + "\r\n"
                    + "Is valid? " + Boolean.toString(this.valid) + "\r\n"
                    + "Trip status = " + status.toString();

        return ret;
    }

    public String statusToString() {

        String ret;

        ret = "";
        // NEW and CANCELED fall to the default branch and give an empty string.
        switch (status) {
            case PAID_BY_CASH:
                ret = "CASH";
                break;
            case PAID_BY_CARD:
                ret = "CARD";
                break;
            default:
                break;
        }

        return ret;
    }

    public boolean isProcessable() {
        return this.status == TripDataStatus.NEW;
    }

    public void paidByCard() {

        // A trip that is already paid or CANCELED keeps its status; the call then does nothing and
        // reports no error.
        if (this.status == TripDataStatus.NEW) {
            this.status = TripDataStatus.PAID_BY_CARD;
        }
    }

    public void paidByCash() {

        if (this.status == TripDataStatus.NEW) {
            this.status = TripDataStatus.PAID_BY_CASH;
        }
    }

    public String getFullPrice() {
        // The sum is scaled by 100 and written as a decimal string; extras 20 and fare 150 give
        // "17000".
        return String.valueOf((extrasOfTrip + fareOfTrip) * 100);
    }

    /** Newest trips (by end time) come first. */
    @Override
    public int compareTo(InternalTripData another) {
        // Negating Date.compareTo reverses the order, so a later end time sorts before an earlier
        // one.
        return -this.tripEndTime.compareTo(another.tripEndTime);
    }
}
