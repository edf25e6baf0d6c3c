package cz.alnolix.ingpcl.taxi;

import android.bluetooth.BluetoothDevice;

import cz.alnolix.ingpcl.BadInputException;
import cz.alnolix.ingpcl.ConnectionState;
import cz.alnolix.ingpcl.utils.MyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class General contains variables set by user 
 * <br><p> variable <b>selectedBTCompanion</b> is handle for bluetooth device set by user
 * <br><p> variable <b>selectedTaximeter</b>  is handle for bluetooth device set by user
 * <br><p> variable <b>selectedTpd</b> is handle for bluetooth device set by user
 * <br><p> variable <b>myCurrencies</b> is array of currencies supported
 * <br><p> variable <b>isPrinter</b> is flag if this terminal has attached printer
 * <br><p> variable <b>filterMode</b> is type of filtering to apply
 * <br><p> variable <b>connectionState</b> holds actual connection state of taximeter and tpd
 * <br><p> variable <b>needTermCapab</b> holds flag if request terminal capabilities is needed
 * <br><p> variable <b>isInitialized</b> flag whether service is initialized
 * <br><p> variable <b>isFromNotify</b> flag whether initialized service from notification
 * 
 */
public class General 
{
	public static class MyCurrency{
		public String curCode;
		public String curName;
		public int posDec;
		
		public MyCurrency(String curCode, String curName, int posDec) {
			this.curCode = curCode;
			this.curName = curName;
			this.posDec = posDec;
		}
		
		@Override
		public String toString() {
			return curName+","+curCode+","+posDec;
		}
		
	}
	
	public static ConnectionState connectionState;
	public static MyCurrency[] myCurrencies = getDefaultCurrencies(); 
	private static MyCurrency[] getDefaultCurrencies(){
		// Each call builds a new array, so changes made through myCurrencies never alter the
		// defaults.
		MyCurrency [] ret = {new MyCurrency("203", "CZK", 2)};return ret; 
	}
	public static boolean isPrinter = false;
	public static boolean needTermCapab = true; 
	public static boolean filterMode = true;
	public static boolean isInitialized = false;
	public static boolean isFromNotify = false; 
	public static BluetoothDevice selectedBTCompanion = null;
	public static BluetoothDevice selectedTaximeter = null;
	public static BluetoothDevice selectedTpd = null;
	
	/**
	 * Parses the terminal capabilities response; returns false when no currency could be read.
	 */
	public static boolean storeTermCapab(boolean res, String info){
		// When res is false nothing is changed and true is returned, so needTermCapab keeps its
		// current value.
		boolean ret = true;
		if(!res) return ret;
		// A RES_KO response only clears needTermCapab. The printer flag and the currencies stay as
		// they were.
		if(!info.equalsIgnoreCase(General.RES_KO)){
			//OK
			Map<String, String> map;
			// If info cannot be parsed, an empty map is used. That sets isPrinter to false, reads
			// no currency and returns false.
			try {
				map = MyUtils.parseInputStringToMap(info, "\\|", "=");
			} catch (BadInputException e) {
				map = new HashMap<>();
			}
			
			String sIsPrinter = map.get(ISPRINTER);
			General.isPrinter = (sIsPrinter != null && sIsPrinter.equals("1"))? true : false;
			
			// Keys are read in sequence as CURCODE1, CURCODE2 and so on. Reading stops at the
			// first missing number, so with CURCODE1 and CURCODE3 only CURCODE1 is read.
			String curcode = "CURCODE";
			int counter = 1;
			String currency = map.get(curcode+counter);
			List<MyCurrency> list = new ArrayList<General.MyCurrency>();
			while(currency != null){
				String [] tmp = currency.split(",");
				// The value order is name,code,decimals. For example "CZK,203,2" gives curName
				// "CZK", curCode "203" and posDec 2. Values that do not have exactly three fields
				// are skipped.
				if(tmp.length == 3){
					MyCurrency cur = new MyCurrency(tmp[1], tmp[0], Integer.parseInt(tmp[2]));
					list.add(cur);
				}
				currency = map.get(curcode+(++counter));
			}
			// If no currency was read, the previous currencies stay and needTermCapab is left as
			// it was, so the request can be repeated.
			if(!list.isEmpty()){
				int size = list.size();
				General.myCurrencies = new MyCurrency[size];
				int counter1 = 0;
				for(MyCurrency current : list){
					General.myCurrencies[counter1++] = current;
				}
				General.needTermCapab = false;
			}else{
				ret = false;
			}
			
		}else{
			General.needTermCapab = false;
		}
		return ret;
	}
	
	
	private static final String RES_KO = "RES=KO";
	private static final String ISPRINTER = "ISPRINTER";
	
	/**
	 * Marks the service as initialized and resets the user settings. connectionState is not
	 * touched.
	 */
	public static void makeDefault() {
		General.isInitialized = true;
		General.isFromNotify = false;
		General.filterMode = true;
		General.selectedBTCompanion = null;
		General.selectedTaximeter = null;
		General.selectedTpd = null;
		General.myCurrencies = getDefaultCurrencies(); 
		General.isPrinter = false;
		General.needTermCapab = true;  
	}	
}
