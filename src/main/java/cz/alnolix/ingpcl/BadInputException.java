/*
 * Checked exception with no message or fields, thrown by Closure parsing and receipt rendering on
 * input they cannot use.
 */
package cz.alnolix.ingpcl;

public class BadInputException extends Exception {
	private static final long serialVersionUID = 1L;	
}
