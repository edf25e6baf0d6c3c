/*
 * Holds a currency name and its sum, both kept as strings.
 */
package cz.alnolix.ingpcl.db;

import java.io.Serializable;

class PartialSum implements Serializable {

	private static final long serialVersionUID = -240530002105138740L;

	public String sumForCurr;
    public String currName;
}
