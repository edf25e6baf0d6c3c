/*
 * Locates and decodes one 22-value trip record from a stream of taximeter data, given either as a
 * String or as an int array. Each constructor first calls the matching position_of_validTrip
 * overload. That overload finds the 4, 11 marker, checks the XOR sum and range-checks several
 * fields, and returns the record start or a negative code. On a non-negative result the
 * constructor unpacks big-endian multi-byte counters, a flag byte and hour/minute pairs from fixed
 * offsets relative to that start. Getters expose the values, and the distance getters scale by one
 * tenth.
 */
package at.hale.androidbtglobal;

import android.text.format.Time;

import java.io.InvalidObjectException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/**
 * Parsed trip record from the taximeter. It holds 22 values starting with the marker 4, 11 and
 * covered by an XOR checksum. If no valid record is found, isValid() is false, the numbers are
 * zero and both times are null. The times are not serialized, so a deserialized copy has none.
 */
public class TripData implements Serializable {
	private static final long serialVersionUID = 1923399912628797105L;
	
	/**
	 * Set only when position_of_validTrip returned a non-negative position; every other field is
	 * meaningful only when this is true.
	 */
	private final boolean isValid;
	
	private final int number;	// tripnumber in TPD

	private final transient Time tripStartTime;
	private final transient Time tripEndTime;
	
	private final int tripStartDistance;
	private final int tripEndDistance;
	
	private final int totalFaresWithoutExtras;
	
	private final int extras;
	private final int fare;
	
	private final boolean EURO;
	private final boolean fixedPriceTrip;
	private final boolean creditTrip;
	private final boolean seatSensor;
	
	/**
	 * Record length in elements, including the two marker values; both lookup overloads and the
	 * constructor offsets (up to pos + 20) depend on it.
	 */
	final static int TRIP_LENGTH = 22;
	
	/**
	 * Returns the start index of a valid record, -3 if the 4, 11 marker is absent, -2 if the
	 * marker is too close to the end to hold 22 values, and -1 if the checksum or a range check
	 * fails; only the first marker occurrence is examined, so a later valid record after a bad one
	 * is not found.
	 */
	public static int position_of_validTrip(final String _trip){
		int i =0;
		int ret = 0;
		
		int pos = _trip.indexOf(new String(new char[] {4, 11}));
				if(pos == -1){
					return -3;
				}
				if(pos + TRIP_LENGTH > _trip.length()){
					return -2;
				}
				String X = _trip.substring(pos, pos+TRIP_LENGTH);
				// XOR checksum over the whole trip record must be zero
				for (i = 0; i < X.length(); i++)
					ret ^= X.charAt(i);
				
				if(ret==0){
					// Hour values at 3 and 8 must be at most 23 and minutes at 4 and 9 at most 59.
					// The high bytes at 5, 10 and 13 are capped at 15, which limits those 24-bit
					// counters to 15*65536+255*256+255 = 1048575. The high byte of extras at 16 is
					// capped at 39.
					if( X.charAt(0) == 4 
							&& X.charAt(1) == 11
							&& X.charAt(3) <= 23
							&& X.charAt(4) <=59
							&& X.charAt(5) <= 15
							&& X.charAt(8) <=23
							&& X.charAt(9) <=59
							&& X.charAt(10) <= 15
							&& X.charAt(13) <= 15
							&& X.charAt(16) <=39
							)
					{
						return pos;
					}
				}
		return -1;
	}
	
	/**
	 * Same search and checks as the String overload, applied to an int array.
	 */
	static int position_of_validTrip(final int[] _trip){
		int i =0;
		int ret = 0;
		Integer[] DEFAULT={4,11};
		// The values are boxed into an Integer array because Collections.indexOfSubList needs List
		// views, which Arrays.asList cannot give for a primitive int array.
		Integer[] U=new Integer[_trip.length];
		
				for(i=0; i < U.length; i++)
				{
			        U[i]=_trip[i];    
				}
				
				int pos = Collections.indexOfSubList(Arrays.asList(U), Arrays.asList(DEFAULT));
				
				if(pos == -1){
					return -3;
				}
				if(pos + TRIP_LENGTH > _trip.length){
					return -2;
				}
				Integer[] X=Arrays.copyOfRange(U, pos, pos+TRIP_LENGTH);
				// XOR checksum over the whole trip record must be zero
				for (i = 0; i < X.length; i++)
					ret ^= X[i];
				
				if(ret==0){
					if( X[0] == 4 
							&& X[1] == 11
							&& X[3] <= 23
							&& X[4] <=59
							&& X[5] <= 15
							&& X[8] <=23
							&& X[9] <=59
							&& X[10] <= 15
							&& X[13] <= 15
							&& X[16] <=39
							)
					{
						return pos;
					}
				}
		return -1;
	}
	
	/**
	 * Builds the record from the first valid trip found anywhere in the string; offsets below are
	 * relative to the returned position, so leading bytes before the marker are tolerated.
	 */
	public TripData(String _s) throws InvalidObjectException {
		// construct TripData from the 22 Bytes of data from the TPD
		int pos = position_of_validTrip(_s);
		
		if(pos>=0){
			this.isValid = true;
			this.number = _s.charAt(pos+2);
			
			this.tripStartTime = new Time();
			this.tripEndTime = new Time();
			
			Calendar c = Calendar.getInstance();
			
			// Time.set takes second, minute, hour, day, month, year, so the record's hour (offset
			// 3) and minute (offset 4) are combined with today's date from the device clock and
			// the seconds are zero; the record itself carries no date.
			tripStartTime.set(0,_s.charAt(pos+4),_s.charAt(pos+3), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
			tripEndTime.set(0,_s.charAt(pos+9),_s.charAt(pos+8), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
						
			// Three bytes read big-endian, e.g. bytes 0, 1, 44 give 0*65536 + 1*256 + 44 = 300,
			// which getTripStartDistance reports as 30.0.
			this.tripStartDistance = ( _s.charAt(pos + 5) * 65536 ) + ( _s.charAt(pos + 6) * 256) + _s.charAt(pos + 7);
			
			this.tripEndDistance = ( _s.charAt(pos + 10) * 65536) + ( _s.charAt(pos + 11) * 256) + _s.charAt(pos + 12);

			this.totalFaresWithoutExtras = (( _s.charAt(pos + 13) * 65536)) + (_s.charAt(pos+14) * 256) + _s.charAt(pos+15); 
			
			// Extras and fare are two-byte big-endian values, e.g. 2, 16 gives 2*256 + 16 = 528.
			this.extras = ( _s.charAt(pos + 16) * 256) + _s.charAt(pos + 17);
			
			this.fare = ( _s.charAt(pos + 18) * 256) + _s.charAt(pos + 19);
			
			// Offset 20 is a flag byte; its top four bits are read independently, so several flags
			// may be set at once. Offset 21 is only part of the XOR check.
			this.EURO = (_s.charAt(pos + 20) & 0x80) > 0;
			this.fixedPriceTrip = (_s.charAt(pos + 20) & 0x40) > 0;
			this.creditTrip = (_s.charAt(pos + 20) & 0x20) > 0;
			this.seatSensor = (_s.charAt(pos + 20) & 0x10) > 0;
		}
		else{
			this.isValid = false;
			this.number = 0;
			this.tripStartTime = null;
			this.tripEndTime = null;
			this.tripStartDistance = 0;		
			this.tripEndDistance = 0;
			this.totalFaresWithoutExtras = 0;
			this.extras = 0;			
			this.fare = 0;
			this.EURO = false;
			this.fixedPriceTrip = false;
			this.creditTrip = false;
			this.seatSensor = false;
		}
	}


	public TripData(int[] _data) throws InvalidObjectException {
		// construct TripData from the 22 Bytes of data from the TPD
		int pos = position_of_validTrip(_data);
		
		if(pos>=0){
			this.isValid = true;
			this.number = _data[pos+2];
			
			this.tripStartTime = new Time();
			this.tripEndTime = new Time();
			
			Calendar c = Calendar.getInstance();
			
			tripStartTime.set(0,_data[pos+4],_data[pos+3], c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
			tripEndTime.set(0,_data[pos+9],_data[pos+8], c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
						
			this.tripStartDistance = ( _data[pos + 5] * 65536 ) + ( _data[pos + 6] * 256) + _data[pos + 7];
			
			this.tripEndDistance = ( _data[pos + 10] * 65536) + ( _data[pos + 11] * 256) + _data[pos + 12];

			this.totalFaresWithoutExtras = (( _data[pos + 13] * 65536)) + (_data[pos+14] * 256) + _data[pos+15]; 
			
			this.extras = ( _data[pos + 16] * 256) + _data[pos + 17];
			
			this.fare = ( _data[pos + 18] * 256) + _data[pos + 19];
			
			this.EURO = (_data[pos + 20] & 0x80) > 0;
			this.fixedPriceTrip = (_data[pos + 20] & 0x40) > 0;
			this.creditTrip = (_data[pos + 20] & 0x20) > 0;
			this.seatSensor = (_data[pos + 20] & 0x10) > 0;
		}
		else{
			this.isValid = false;
			this.number = 0;
			this.tripStartTime = null;
			this.tripEndTime = null;
			this.tripStartDistance = 0;		
			this.tripEndDistance = 0;
			this.totalFaresWithoutExtras = 0;
			this.extras = 0;			
			this.fare = 0;
			this.EURO = false;
			this.fixedPriceTrip = false;
			this.creditTrip = false;
			this.seatSensor = false;
		}
	}

	public String toString() {
		return super.toString();
	}
	
	public int getTripNumber() {
		return this.number;
	}

	public Time getTripStartTime() {
		return this.tripStartTime;
	}
	
	public Time getTripEndTime() {
		return this.tripEndTime;
	}

	/**
	 * The stored counter is in tenths, so dividing by 10 converts it, e.g. 300 becomes 30.0.
	 */
	public double getTripStartDistance() {
		return (double) this.tripStartDistance/10;
	}
	
	public double getTripEndDistance() {
		return (double) this.tripEndDistance/10;
	}

	public int getTotalFaresWithoutExtras() {
		return this.totalFaresWithoutExtras;
	}

	public int getExtrasOfTrip() {
		return this.extras;
	}

	public int getFareOfTrip() {
		return this.fare;
	}

	public boolean isEURO() {
		return this.EURO;
	}

	public boolean isFixedPriceTrip() {
		return this.fixedPriceTrip;
	}

	public boolean isCreditTrip() {
		return this.creditTrip;
	}

	public boolean isSeatSensorActivated() {
		return this.seatSensor;
	}
	
	public boolean isValid() {
		return isValid;
	}
}
