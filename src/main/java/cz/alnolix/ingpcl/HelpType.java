package cz.alnolix.ingpcl;

/**
 * HelpShowActivity use this class to enlist which page of help it shows
 */
public enum HelpType {
	/**
	 * Each value selects one raw help file in HelpShowActivity and travels as a Serializable
	 * intent extra.
	 */
	TERMINAL,
	APPLICATION,
	PAIRING
}
