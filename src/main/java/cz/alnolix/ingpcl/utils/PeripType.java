package cz.alnolix.ingpcl.utils;

/**
* Types of mobile POS peripherals definitions
*/
public enum PeripType {
    /**
     * PeripUpdateStateThread polls every constant, in declaration order, on each pass.
     */
    PERIP_INET,
    PERIP_TERM,
    PERIP_PRINTER

}
