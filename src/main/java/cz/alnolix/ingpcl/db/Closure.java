/*
 * Holds one batch closure read from a pipe-separated KEY=VALUE input and stores it as a row in the
 * closures table. It turns that row back into a key map, a compact remote string, a fixed-width
 * printable receipt and short two-line labels. Merchant location lines are packed into one column
 * in their input form, so each reader splits merchlocs again. Per-currency sums go into one
 * serialized column, and a null sumcurs means the single-currency case. compareTo orders closures
 * newest first by date and time.
 */
package cz.alnolix.ingpcl.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import cz.alnolix.ingpcl.BadInputException;
import cz.alnolix.ingpcl.taxi.General;
import cz.alnolix.ingpcl.utils.MyUtils;
import cz.alnolix.ingpcl.utils.MyUtils.Format;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@DatabaseTable(tableName = "closures")
public class Closure implements Serializable, Comparable<Closure> {
	private static final long serialVersionUID = 1L;
	
	@DatabaseField(generatedId = true, columnName = "id")
	private int id;
	
	@DatabaseField(canBeNull = false, columnName = "termid")
	private String termid;
	
	@DatabaseField(canBeNull = false, columnName = "merchid")
	private String merchid;
	
	@DatabaseField(canBeNull = false, columnName = "transdate")
	private String transdate;
	
	@DatabaseField(canBeNull = false, columnName = "transtime")
	private String transtime;
	
	@DatabaseField(canBeNull = false, columnName = "batchnum")
	private String batchnum;
	
	@DatabaseField(canBeNull = false, columnName = "sumhost")
	private String sumhost;
	
	@DatabaseField(canBeNull = false, columnName = "sumpos")
	private String sumpos;
	
	@DatabaseField(canBeNull = false, columnName = "merchlocs")
	private String merchlocs;
	
	/**
	 * Null when the input had no SUMCUR1 key; stored as a serialized blob, which CurrencySums
	 * writes in its own text form.
	 */
	@DatabaseField(canBeNull = true, columnName = "sumcurs", dataType = DataType.SERIALIZABLE)
	private CurrencySums sumcurs;
	
	/**
	 * No-argument constructor that ORMLite uses to create instances when reading rows.
	 */
	protected Closure() {
	}
	
	public Closure(String inputString) throws BadInputException {
		Map<String, String> inputMap = MyUtils.parseInputStringToMap(inputString, "\\|", "=");
		// If any of the eight required keys is missing, BadInputException is thrown before any
		// field is set.
		if(!inputMap.containsKey("TERMID") || 
				!inputMap.containsKey("MERCHID") ||
				!inputMap.containsKey("MERCHLOC1") ||
				!inputMap.containsKey("TRANSDATE") ||
				!inputMap.containsKey("TRANSTIME") ||
				!inputMap.containsKey("BATCHNUM") ||
				!inputMap.containsKey("SUMHOST") ||
				!inputMap.containsKey("SUMPOS")) {
			throw new BadInputException();
		}
		
		this.termid = inputMap.get("TERMID");
		this.merchid = inputMap.get("MERCHID");
		this.transdate = inputMap.get("TRANSDATE");
		this.transtime = inputMap.get("TRANSTIME");
		this.batchnum = inputMap.get("BATCHNUM");
		this.sumhost = inputMap.get("SUMHOST");
		this.sumpos = inputMap.get("SUMPOS");
		
		StringBuilder merchLocsString = new StringBuilder();
		int i = 1;
		// Copies MERCHLOC1, MERCHLOC2, ... in order until the first missing number, so a gap ends
		// the list; MERCHLOC1 is required above, so this runs at least once. Example:
		// MERCHLOC1=Shop and MERCHLOC2=Street build "MERCHLOC1=Shop|MERCHLOC2=Street|", and the
		// trailing '|' is then removed.
		while(inputMap.containsKey("MERCHLOC" + i)) {
			merchLocsString.append("MERCHLOC" + i + "=").append(inputMap.get("MERCHLOC" + i)).append("|");
			i++;
		}
		if(i > 1)
			merchLocsString.deleteCharAt(merchLocsString.length()-1);
		if(merchLocsString.length() > 0)
			this.merchlocs = merchLocsString.toString();
		else
			this.merchlocs = "";
		
		int j = 1;
		List<PartialSum> sumCurrencies = new ArrayList<PartialSum>();
		// SUMCURj is paired by position with entry j-1 of General.myCurrencies for its name; keys
		// past the length of that array are read but skipped. As with the locations, counting
		// stops at the first missing number.
		while(inputMap.containsKey("SUMCUR" + j)) {
			if(j <= General.myCurrencies.length) {
				PartialSum act = new PartialSum();
				act.sumForCurr = inputMap.get("SUMCUR" + j);
				act.currName = General.myCurrencies[j-1].curName;
				sumCurrencies.add(act);
			}
			j++;
		}
		// The list is copied into a fixed array because CurrencySums holds an array; with no sums
		// the field stays null rather than holding an empty array.
		if(!sumCurrencies.isEmpty()) {
			int len = sumCurrencies.size(); 
			this.sumcurs = new CurrencySums();
			this.sumcurs.sums = new PartialSum[len];
			for(int k=0; k<this.sumcurs.sums.length; k++)
				this.sumcurs.sums[k] = sumCurrencies.get(k);
		} else {
			this.sumcurs = null;
		}
	}
	
	
	/**
	 * Rebuilds a flat key map close to the constructor input: the fixed keys, each stored location
	 * split back out, and for each currency sum a SUMCURn value plus a SUMNAMEn name that the
	 * constructor itself does not read.
	 */
	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("TERMID", this.termid);
		map.put("MERCHID", this.merchid);
		map.put("TRANSDATE", this.transdate);
		map.put("TRANSTIME", this.transtime);
		map.put("BATCHNUM", this.batchnum);
		map.put("SUMHOST", this.sumhost);
		map.put("SUMPOS", this.sumpos);
		
		String[] locs = this.merchlocs.split("\\|");
		for(String loc: locs) {
			// Only entries that split into exactly two parts are kept, so a location whose value
			// is empty or contains '=' is left out.
			String[] locparts = loc.split("=");
			if(locparts.length == 2) {
				map.put(locparts[0], locparts[1]);
			}
		}
		
		if(this.sumcurs != null) {
			for(int i=0; i<this.sumcurs.sums.length; i++) {
				map.put("SUMCUR" + (i+1), this.sumcurs.sums[i].sumForCurr);
				map.put("SUMNAME" + (i+1), this.sumcurs.sums[i].currName);
			}
		}
		
		return map;
	}
	
	
	public String toSimpleString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.transdate).append(" - ").append(this.termid).append(" - Batch n.").append(this.batchnum);
		return sb.toString();
	}
	
	/**
	 * Produces "BATCHNUM=..|SUMPOS=..|SUMHOST=..|" followed by one "name=sum|" per currency sum,
	 * with the currency name as key; the string always ends with '|'.
	 */
	public String toRemoteString() {
		StringBuilder sb = new StringBuilder();
		sb.append("BATCHNUM=").append(batchnum).append("|");
		sb.append("SUMPOS=").append(sumpos).append("|");
		sb.append("SUMHOST=").append(sumhost).append("|");
		if(sumcurs != null)
			for(PartialSum ps: sumcurs.sums)
				sb.append(ps.currName).append("=").append(ps.sumForCurr).append("|");
		return sb.toString();
	}
	
	
	/**
	 * Treats the argument as a whole number of hundredths and prints it with two decimals and a
	 * comma separator, e.g. "12345" gives "123,45" and "5" gives "0,05"; a non-integer argument
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	private static String cnvSums(String sumParam) {
		double sum = Integer.parseInt(sumParam);
		DecimalFormat decim = new DecimalFormat("0.00");
		DecimalFormatSymbols symb = decim.getDecimalFormatSymbols();
		symb.setDecimalSeparator(',');
		decim.setDecimalFormatSymbols(symb);
		return decim.format(sum/100);
	}
	
	
	/**
	 * Builds the printable receipt as one string inside a one-element list, with each line ended
	 * by newLine. Between the star borders come date and time, locations, terminal and merchant
	 * ids, a title, host and POS sums, batch number and, when the POS sum is non-zero, the
	 * currency totals.
	 */
	public List<String> toAsciiString(int printerWidth, String newLine) {
		StringBuilder sb = new StringBuilder();

		StringBuilder line = new StringBuilder();
		List<String> list = new ArrayList<String>();
		
		/* Pokud neni vyplnen input, vysledek je null */
		if(this.termid == null || this.transdate == null || this.transtime == null || this.merchid == null || this.batchnum == null || this.sumhost == null || this.sumpos == null) {
			list = null;
		} else {
			
			for (int i = 0; i < printerWidth; i++)
				sb.append("*");
			sb.append(newLine);
			
			String a = this.transdate+" ";
			String b = this.transtime;
			// Label and value share one line with spaces between when they fit together in
			// printerWidth; otherwise the label goes left on one line and the value right on the
			// next. This pattern repeats for every sum below.
			if((a.length()+b.length()) > printerWidth) {
				sb.append(MyUtils.formatStr(a, Format.LEFT, printerWidth, newLine));
				sb.append(MyUtils.formatStr(b, Format.RIGHT, printerWidth, newLine));
			} else {
				sb.append(a);
				for (int i = 0; i < (printerWidth - (a.length()+b.length())); i++)
					sb.append(" ");
				sb.append(b).append(newLine);
			}

			if(this.merchlocs != null) {
				String[] merchLocsRows = this.merchlocs.split("\\|");
				for(String mlr: merchLocsRows) {
					String[] locrow = mlr.split("=");
					if(locrow.length == 2) {
						// Each location value is wrapped into pieces of at most printerWidth and
						// each piece is centred on its own line; the MERCHLOCn key itself is not
						// printed.
						List<String> parts = MyUtils.splitString(locrow[1], printerWidth);
						for(String part: parts)
							sb.append(MyUtils.formatStr(part, Format.CENTER, printerWidth, newLine));
					}
				}
			}
			if (this.merchid == null) {
				String a3 = this.termid;
				sb.append(MyUtils.formatStr(a3, Format.CENTER, printerWidth, newLine));
			} else {
				// Terminal and merchant ids share one centred line when the joined text fits, else
				// the terminal id goes left and the merchant id right on two lines.
				String a3 = this.termid+" - "+this.merchid;
				if (a3.length() <= printerWidth)
					sb.append(MyUtils.formatStr(a3, Format.CENTER, printerWidth, newLine));
				else {
					sb.append(MyUtils.formatStr(this.termid, Format.LEFT, printerWidth, newLine));
					sb.append(MyUtils.formatStr(this.merchid, Format.RIGHT, printerWidth, newLine));
				}
			}
			
			String uzaverka = "UZÁVĚRKA";
			sb.append(MyUtils.formatStr(uzaverka, Format.CENTER, printerWidth, newLine));
	
			a = "Součet HOST: ";
			b = this.sumhost;
			if((a.length()+b.length()) > printerWidth) {
				sb.append(MyUtils.formatStr(a, Format.LEFT, printerWidth, newLine));
				sb.append(MyUtils.formatStr(b, Format.RIGHT, printerWidth, newLine));
			} else {
				sb.append(a);
				for (int i = 0; i < (printerWidth - (a.length()+b.length())); i++)
					sb.append(" ");
				sb.append(b).append(newLine);
			}
	
			// Example: width 32, label of 12 characters and value "12345" of 5 leave 15 padding
			// spaces, filling the line to exactly 32.
			a = "Součet POS: ";
			b = this.sumpos;
			if((a.length()+b.length()) > printerWidth) {
				sb.append(MyUtils.formatStr(a, Format.LEFT, printerWidth, newLine));
				sb.append(MyUtils.formatStr(b, Format.RIGHT, printerWidth, newLine));
			} else {
				sb.append(a);
				for (int i = 0; i < (printerWidth - (a.length()+b.length())); i++)
					sb.append(" ");
				sb.append(b).append(newLine);
			}
			
			String dav = "Dávka č.:" + batchnum;
			sb.append(MyUtils.formatStr(dav, Format.CENTER, printerWidth, newLine));
	
			// Integer.parseInt requires sumpos to be a plain integer string; a zero POS sum skips
			// the dashed separator and all currency totals.
			if(Integer.parseInt(this.sumpos) != 0) {
				sb.append(" ");
				for (int i = 1; i < printerWidth-1; i++)
					sb.append("-");
				sb.append(" ").append(newLine);
				
				// Without per-currency sums the whole POS sum is printed once with a CZK label;
				// otherwise each currency with a non-zero sum gets its own line, converted by
				// cnvSums.
				if(this.sumcurs == null) {
					a = "Součet CZK: ";
					b = cnvSums(this.sumpos);
					if((a.length()+b.length()) > printerWidth) {
						sb.append(MyUtils.formatStr(a, Format.LEFT, printerWidth, newLine));
						sb.append(MyUtils.formatStr(b, Format.RIGHT, printerWidth, newLine));
					} else {
						sb.append(a);
						for (int i = 0; i < (printerWidth - (a.length()+b.length())); i++)
							sb.append(" ");
						sb.append(b).append(newLine);
					}
				} else {
					for(int i=0; i<this.sumcurs.sums.length; i++) {
						if(Integer.parseInt(this.sumcurs.sums[i].sumForCurr) != 0) {
							a = "Součet " + this.sumcurs.sums[i].currName + ": ";
							b = cnvSums(this.sumcurs.sums[i].sumForCurr);
							if((a.length()+b.length()) > printerWidth) {
								sb.append(MyUtils.formatStr(a, Format.LEFT, printerWidth, newLine));
								sb.append(MyUtils.formatStr(b, Format.RIGHT, printerWidth, newLine));
							} else {
								sb.append(a);
								for (int j = 0; j < (printerWidth - (a.length()+b.length())); j++)
									sb.append(" ");
								sb.append(b).append(newLine);
							}
						}
					}
				}
				
			}
			
			for (int i = 0; i < printerWidth; i++)
				sb.append("*");
			sb.append(newLine);

			list.add(sb.toString());
		}
		return list;
		
	}
	
	/**
	 * Two-line label: transaction date, then the given prefix followed by the batch number.
	 */
	public String getLeftPart(String dlabel) {
		StringBuilder out = new StringBuilder();
		out.append(this.transdate + "\n");
		out.append(dlabel).append(this.batchnum);
		return out.toString();
	}
	
	/**
	 * The second line picks dst2 when the host and POS sum strings are equal and dst3 otherwise;
	 * the comparison is on the text, so "100" and "0100" count as different.
	 */
	public String getRightPart(String dst1, String dst2, String dst3) {
		StringBuilder out = new StringBuilder();
		out.append(this.termid + "\n");
		out.append(dst1).append(" ");
		if(sumhost.equals(sumpos))
			out.append(dst2);
		else
			out.append(dst3);
		return out.toString();
	}
	
	@Override
	public int compareTo(Closure another) {
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:SS", new Locale("cs"));
		int ret = -1;
		try {
			Date cd = df.parse(this.transdate + " " + this.transtime);
			Date od = df.parse(another.transdate + " " + another.transtime);
			ret = cd.compareTo(od) * (-1);
		} catch (ParseException e) {
			
		}
		return ret;
	}
	
}
