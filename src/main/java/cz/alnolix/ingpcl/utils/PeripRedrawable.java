package cz.alnolix.ingpcl.utils;

/**
* Methods for semaphore draw
* renew methods get peripheral's state
*/
public interface PeripRedrawable {
    /**
     * PeripUpdateStateThread.run calls this for every PeripType on each pass.
     */
    void peripRedraw(PeripType type, PeripState state);
}
