/*
 * Runs the terminal's initialization command once and shows its outcome in a progress dialog and a
 * text view. The command is started by whichever comes first: the service bind callback, a PCL
 * bind broadcast or a terminal-state broadcast. Each of these also requires the service to report
 * the terminal as AVAILABLE, and alreadyRun turns every later trigger into a no-op. The WorkTask
 * gets this activity as its GUI and result target: updateGUI changes the dialog message on the UI
 * thread, storeResult records the outcome, and updateGUIAfterWork renders that stored outcome.
 */
package cz.alnolix.ingpcl;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.ingpcl.services.StorableResult;
import cz.alnolix.ingpcl.services.TerminalState;
import cz.alnolix.ingpcl.services.UpdatableGUI;
import cz.alnolix.mposservice.R;

public class InitializationActivity extends IngServiceActivity
                                                        implements StorableResult, UpdatableGUI, WorkTaskGUIUpdatable {
    /**
     * Outcome flag and reply text are written by storeResult and read by updateGUIAfterWork; when
     * success is true, receivedMsg must be non-null there.
     */
    private boolean success;
    protected String receivedMsg;
    protected ProgressDialog progressDialog;
    /**
     * Set as soon as a WorkTask is started, so the three trigger paths never start a second
     * initialization for this activity instance.
     */
    private boolean alreadyRun;

    /**
     * Broadcast receiver to receive informations about the connection of ingcz_service to the PCL system
     */
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state;

            // Both actions need the broadcast state and the service's own terminal state to agree,
            // so a BIND message while the terminal is not AVAILABLE starts nothing and leaves the
            // start to a later trigger.
            if (intent.getAction().equals("cz.alnolix.ingpcl.intent.action.PCL_BIND_CHANGED")) {
                state = intent.getStringExtra("state");
                if ("BIND".equalsIgnoreCase(state) && !alreadyRun && ingCzService.getTerminalState() == TerminalState.AVAILABLE) {
                    new WorkTask(InitializationActivity.this, InitializationActivity.this, "CMD=INITIALIZATION", ingCzService, InitializationActivity.this).execute((Void[]) null);
                    alreadyRun = true;
                }
            } else if (intent.getAction().equals("cz.alnolix.ingpcl.intent.action.TERM_STATE_CHANGED")) {
                state = intent.getStringExtra("state");
                if ("AVAILABLE".equalsIgnoreCase(state)
                        && !alreadyRun && ingCzService.getTerminalState() == TerminalState.AVAILABLE) {
                    new WorkTask(InitializationActivity.this, InitializationActivity.this, "CMD=INITIALIZATION", ingCzService, InitializationActivity.this).execute((Void[]) null);
                    alreadyRun = true;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        alreadyRun = false;

        IntentFilter intentfilter = new IntentFilter("cz.alnolix.ingpcl.intent.action.PCL_BIND_CHANGED");
        intentfilter.addAction("cz.alnolix.ingpcl.intent.action.TERM_STATE_CHANGED");
        // The receiver is registered here and unregistered in onDestroy, so it listens for the
        // whole life of the activity.
        registerReceiver(myBroadcastReceiver, intentfilter);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialization);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progressDialog = ProgressDialog.show(this, getResources().getText(R.string.textInitialization),
                getResources().getText(R.string.textInitialization));
        // The back key can cancel the dialog but touches outside it cannot, so a stray tap does
        // not hide it while the command runs.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(myBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the portrait lock set in onCreate after every configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void activityBindService(IngCZService service) {
        super.activityBindService(service);

        // Handles a terminal that is already AVAILABLE when the service binds; otherwise the
        // broadcasts above start the command later.
        if (!alreadyRun &&  ingCzService.getTerminalState() == TerminalState.AVAILABLE) {
            new WorkTask(this, this, "CMD=INITIALIZATION", ingCzService, this).execute((Void[]) null);
            alreadyRun = true;
        }
    }

    /**
     * Only SENDING and RECEIVING change the dialog text, and any other state is ignored; the
     * change goes through runOnUiThread so the dialog is touched on the UI thread whichever thread
     * calls.
     */
    public void updateGUI(StateOfTask state) {
        switch (state) {
            case SENDING:
                runOnUiThread(sending);
                break;
            case RECEIVING:
                runOnUiThread(receiving);
                break;
            default:
                break;
        }
    }

    @Override
    public void updateGUIAfterWork() {
        progressDialog.dismiss();

        TextView tv = findViewById(R.id.textInitializationOutput);

        // A successful reply containing RES=OK anywhere shows the localized info text, any other
        // successful reply is shown raw, and a failure shows the generic request-failed text.
        if (success) {
            if (receivedMsg.indexOf("RES=OK") != -1) {
                tv.setText(getResources().getText(R.string.textIniInfo));
            } else {
                tv.setText(receivedMsg);
            }
        } else {
            tv.setText(getResources().getText(R.string.textReqFailed));
        }
    }

    @Override
    public void storeResult(boolean success, String result) {
        this.success = success;
        receivedMsg = result;
    }

    Runnable sending = new Runnable() {
        public void run() {
            progressDialog.setMessage(getResources().getText(R.string.textSendingRequest));
        }
    };

    Runnable receiving = new Runnable() {
        public void run() {
            progressDialog.setMessage(getResources().getText(R.string.textWaiting));
        }
    };
}
