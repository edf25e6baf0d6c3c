/*
 * Runs one named command on IngCZService in the background and then calls back on the UI thread.
 * The task registers with MainActivity while it runs.
 */
package cz.alnolix.ingpcl;

import android.os.AsyncTask;

import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.services.StorableResult;
import cz.alnolix.ingpcl.services.UpdatableGUI;

public class WorkTask extends AsyncTask<Void, Void, Void>{
	
	public static final String COMMAND_INITIALIZATION = "CMD=INITIALIZATION"; 
	public static final String COMMAND_CLOSURE = "CMD=CLOSURE"; 
	public static final String COMMAND_TERM_CAPABILITIES = "CMD=TERMCAPABILITIES"; 
	
	private String command;
	private StorableResult store;
	private UpdatableGUI update;
	private IngCZService service;
	private WorkTaskGUIUpdatable guiUpdate;
	
	public WorkTask(UpdatableGUI update, StorableResult store, String command, IngCZService service, WorkTaskGUIUpdatable guiUpdate){
		this.command = command;
		this.store = store;
		this.update = update;
		this.service = service;
		this.guiUpdate = guiUpdate;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// The task is added before the command and removed after it; if the service call throws,
		// delTask is skipped.
		IngCZService.PclLog.w(service, "Tasks", "adding");
		MainActivity.addTask(this);
		
		// Commands are matched by string equality; an unknown command is only logged, and
		// onPostExecute still runs.
		if (command.equals(COMMAND_CLOSURE))
			service.doClosure(update, store);
		else if (command.equals(COMMAND_INITIALIZATION))
			service.doInitialization(update, store);
		else if (command.equals(COMMAND_TERM_CAPABILITIES))
			service.doTermCapab(update, store);
		else{
			IngCZService.PclLog.w(service, "mPOS", "unknown command call " + command);
		}
		
		IngCZService.PclLog.w(service, "Tasks", "deleting");
		MainActivity.delTask(this);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// A null guiUpdate is allowed and skips the callback.
		if (guiUpdate != null) guiUpdate.updateGUIAfterWork();
	}

}
