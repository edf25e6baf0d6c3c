/*
 * Per-currency sum list kept in a closure's serialized column, written as its own delimited text
 * instead of default field serialization.
 */
package cz.alnolix.ingpcl.db;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class CurrencySums implements Serializable {
	private static final long serialVersionUID = 486761275131549314L;
	public PartialSum[] sums;
	
	/**
	 * Writes "count|name,sum|name,sum|", e.g. two entries give "2|A,100|B,5|"; a null array writes
	 * "0|".
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder();
		if(sums == null) {
			sb.append("0|");
		} else {
			sb.append(sums.length).append("|");
			for(int i=0; i<sums.length; i++)
				sb.append(sums[i].currName).append(",").append(sums[i].sumForCurr).append("|");
		}
		out.write(sb.toString().getBytes());
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		byte[] data = new byte[1024];
		int len = in.read(data);
		// Rebuilds the array sized by the leading count; an entry not splitting into exactly two
		// parts leaves its slot null, and a count of 0 gives a null array.
		String[] parts = (new String(data, 0, len)).split("\\|");
		if(parts == null || parts.length < 1) {
			sums = null;
		} else {
			len = Integer.parseInt(parts[0]);
			if(len > 0) {
				sums = new PartialSum[len];
				for(int i=1; i<parts.length; i++) {
					String[] tmp = parts[i].split(",");
					if(tmp.length == 2) {
						sums[i-1] = new PartialSum();
						sums[i-1].currName = tmp[0];
						sums[i-1].sumForCurr = tmp[1];
					}
				}
				
			} else {
				sums = null;
			}
		}
	}
	
}
