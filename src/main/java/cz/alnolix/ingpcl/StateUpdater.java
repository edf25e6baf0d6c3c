/*
 * Background loop that renews General.connectionState, posts its redraw to MainActivity's UI
 * thread, then waits up to 15 seconds or until notified; interruption ends it.
 */
package cz.alnolix.ingpcl;

import cz.alnolix.ingpcl.taxi.General;

public class StateUpdater extends Thread{
	
    private MainActivity main;
    
    public StateUpdater(MainActivity main){
    	this.main = main;
    }
	
	@Override
	public void run(){
		while (! isInterrupted()){
			General.connectionState.renew();
			main.runOnUiThread(General.connectionState.redraw);
			synchronized (General.connectionState) {
				try {
					General.connectionState.wait(15000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
