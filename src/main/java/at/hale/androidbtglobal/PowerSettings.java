package at.hale.androidbtglobal;

/**
 * Transmit power of the RN-42 Bluetooth module in the taximeter and the printer.
 */
public enum PowerSettings {
    Low,
    Middle,
    High,
    Unknown
}
