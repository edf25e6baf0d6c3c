/*
 * Base activity that binds to IngCZService for as long as it exists. onCreate binds through an
 * IngServiceConnection, which calls activityBindService once the service connects. onDestroy stops
 * the service's work and unbinds. On a bind, PCL is started, followed by the Hale side or the
 * printer as the enableHale resource selects, but only when a Bluetooth adapter exists and is
 * enabled. needToStartPCL limits this start to once per creation.
 */
package cz.alnolix.ingpcl.services;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cz.alnolix.mposservice.R;

public abstract class IngServiceActivity extends Activity implements IngServiceBinding {

    protected boolean mBound = false;
    protected IngCZService ingCzService = null;

    private IngServiceConnection mServiceConnection;

    @Override
    public void activityBindService(IngCZService service) {

        mBound = true;
        ingCzService = service;
        // When Bluetooth is absent or off at bind time, nothing starts and needToStartPCL stays
        // true, so a later reconnect in the same activity can still start it.
        if ((needToStartPCL) && (BluetoothAdapter.getDefaultAdapter() != null) && (BluetoothAdapter.getDefaultAdapter().isEnabled())) {
            ingCzService.startPCL();
            if(this.getResources().getBoolean(R.bool.enableHale)) {
                ingCzService.haleStart();
            }
            else {
                ingCzService.printerStart();
            }
            needToStartPCL = false;
        }
    }
    @Override
    public void activityUnbindService() {
        mBound = false;
        ingCzService = null;
    }

    private boolean needToStartPCL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        needToStartPCL = true;
        initService();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // ingCzService is null when the connection never completed or was lost; nothing is stopped
        // then, but the unbind still runs.
        if (ingCzService != null) {
            ingCzService.stopPCL();
            if(this.getResources().getBoolean(R.bool.enableHale)) {
                ingCzService.haleStop();
            }
            else {
                ingCzService.printerStop();
            }
        }
        releaseService();
        super.onDestroy();
        needToStartPCL = false;
    }

    private void initService() {
        // Initialize the service connection
        mServiceConnection = new IngServiceConnection(this,
                getResources().getBoolean(R.bool.exportService));
        // Bind to the service
        Intent serviceIntent = new Intent(this, IngCZService.class);
        IngCZService.PclLog.w(this, "Ing-serv", "bind");
        // BIND_AUTO_CREATE creates the service if it is not already running.
        this.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void releaseService() {
        IngCZService.PclLog.w(this, "Ing-serv", "unbind");
        this.unbindService(mServiceConnection);
    }
}
