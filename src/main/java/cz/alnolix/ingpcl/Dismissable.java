package cz.alnolix.ingpcl;

// This interface can be used for "dismissing" progress dialog

public interface Dismissable {
	public void dismissProgressDialog();
	
	public void infoEnd(boolean successful, boolean closeActivity);
}
