/*
 * Polls the state of each peripheral type through a PeripRenewable and passes it to a
 * PeripRedrawable. It then waits refreshStep milliseconds and repeats until the thread is
 * interrupted.
 */
package cz.alnolix.ingpcl.utils;

/**
* Thread for periodical state update
* amount of time is given by constructor parameter
*/
public class PeripUpdateStateThread extends Thread {
    private PeripRedrawable draw = null;
    private PeripRenewable renew = null;
    private int refreshStep = 0;

    public PeripUpdateStateThread(PeripRenewable renew, PeripRedrawable draw, int refreshStep) {
        this.draw = draw;
        this.renew = renew;
        this.refreshStep = refreshStep;
    }

    @Override
    public void run() {

        while (!isInterrupted()) {
            for (PeripType then : PeripType.values()) {
                PeripState state = renew.peripRenew(then);
                draw.peripRedraw(then, state);
            }
            synchronized (this) {
                try {
                    // The monitor must be held to call wait. An interrupt during the wait ends
                    // run, and the loop check catches one set between waits. A refreshStep of 0
                    // waits until notified.
                    wait(refreshStep);
                } catch (InterruptedException ie) {
                    return; //thread interrupted
                }
            }
        }
    }
}
