/*
 * Callback an activity implements to receive the bound IngCZService and its loss.
 */
package cz.alnolix.ingpcl.services;

public interface IngServiceBinding {

    public void activityBindService(IngCZService service);
    public void activityUnbindService();
}
