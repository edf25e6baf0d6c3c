/*
 * Passes Android's ServiceConnection events on to an IngServiceBinding. On connect it takes the
 * IngCZService out of the binder and hands it over; on disconnect it tells the binding to drop it.
 * useRemoteService has to match the binder type the service really returns, because the binder is
 * cast to that type.
 */
package cz.alnolix.ingpcl.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class IngServiceConnection implements ServiceConnection {

    private boolean useRemoteService;

    // Reference to the call-back
    private IngServiceBinding binding;

    public IngServiceConnection(IngServiceBinding binding, boolean useRemoteService){
        this.binding = binding;
        this.useRemoteService = useRemoteService;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder boundService) {

        // A mismatch between this flag and the actual binder class makes the cast throw
        // ClassCastException.
        if(useRemoteService){
            IngCZService.IngRemoteBinder service = (IngCZService.IngRemoteBinder) boundService;
            binding.activityBindService((IngCZService) service.getService());
        }
        else{
            IngCZService.IngLocalBinder service = (IngCZService.IngLocalBinder) boundService;
            binding.activityBindService((IngCZService) service.getService());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        binding.activityUnbindService();
    }
}
