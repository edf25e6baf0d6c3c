package at.hale.androidbtglobal;

/**
 * State of the taximeter as the printer reports it.
 */
public enum TaximeterState {
    Unknown,
    ForHire,
    Hired,
    Stopped
}
