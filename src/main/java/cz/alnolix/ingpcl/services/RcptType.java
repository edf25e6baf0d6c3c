package cz.alnolix.ingpcl.services;

/**
 * Receipt types (customer/merchant receipts).
 */
public enum RcptType {

    /** Receipt intended for the merchant. */
    RCPT_MERCHANT,

    /** Receipt intended for the customer. */
    RCPT_CUSTOMER,

    /** Receipt copy. */
    RCPT_DUPLICATA,

    /** Default receipt type. */
    RCPT_DEFAULT;

    /**
     * Receipt headings.
     */
    final public static String CUSTOMER_STRING = "\u00da\u010dtenka pro z\u00e1kazn\u00edka";
    /**
     * The headings are written as Unicode escapes, so the source file encoding does not affect
     * them. RCPT_DEFAULT has no heading.
     */
    final public static String MERCHANT_STRING = "\u00da\u010dtenka pro obchodn\u00edka";
    final public static String DUPLICATA_STRING = "Kopie \u00fa\u010dtenky";
}
