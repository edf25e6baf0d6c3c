/*
 * Gates entry to SelectCompanionActivity behind a stored password and, on first use, an
 * eight-character POS id. In non-production mode the gate is skipped and onCreate forwards at
 * once. In production mode the layout depends on whether a POS id is stored. The phone-state and
 * storage permissions are then requested one after another, the second from
 * onRequestPermissionsResult once the first is answered.
 */
package cz.alnolix.ingpcl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cz.alnolix.ingpcl.utils.Preferences;
import cz.alnolix.mposservice.R;

/**
 * Login activity.
 */

public class LoginActivity extends Activity {
    /**
     * Created only in the production branch of onCreate; loginOnClick reads the password and
     * writes the POS id through it.
     */
    private Preferences pref;

    /**
     * Stored POS id; null picks the layout that asks for an id and makes loginOnClick capture and
     * save one.
     */
    private String savedPosid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.productionMode)) {
            Intent select = new Intent(this, SelectCompanionActivity.class);
            // app_auto is set on both forwarding paths, here and after a successful login.
            select.putExtra("app_auto", true);
            startActivity(select);
            finish();
        } else {
            pref = new Preferences(LoginActivity.this);

            savedPosid = pref.getPrefString("posid", Preferences.PREF_DEF_POSID_VAL);
            if (savedPosid == null) {
                setContentView(R.layout.activity_login_init);
            } else {
                setContentView(R.layout.activity_login_noinit);
                TextView tv;
                tv = findViewById(R.id.viewSpdh);
                tv.setText(savedPosid);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Only one permission is requested at a time, and storage is asked for here only when
            // phone state is already granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        0);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
        // Both requests use code 0, so the answered permission tells them apart.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // once phone state is answered, storage is requested if it is not granted
        if (permissions.length > 0 && Manifest.permission.READ_PHONE_STATE.equals(permissions[0])
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * This method is called on Login button click. Validation of filled password is performed.
     * @param view login button
     */
    public void loginOnClick(View view) {
        String prefPass;

        // Each mode has its own default for an unset password, and the typed text must equal the
        // stored or default value exactly.
        if (getResources().getBoolean(R.bool.productionMode)) {
            prefPass = pref.getPrefString("pass", "1234");
        } else {
            prefPass = pref.getPrefString("pass", "");
        }
        EditText et = findViewById(R.id.editPass);

        if (et != null) {
            String pass = et.getText().toString();
            if (!pass.equals(prefPass)) {
                et.setText("");
                Toast.makeText(this,
                        getResources().getString(R.string.loginErr), Toast.LENGTH_SHORT).show();
            } else {
                // On first login the POS id must be exactly eight characters: seven, for example,
                // is rejected and both fields are cleared, while a valid id is saved so later
                // launches use the no-init layout.
                if (savedPosid == null) {
                    EditText etPosid = findViewById(R.id.editPosid);
                    if (etPosid == null) {
                        // Without the POS id field nothing happens and the user stays on this
                        // screen.
                        return;
                    }
                    String posid = etPosid.getText().toString();
                    if (posid.length() != 8) {
                        etPosid.setText("");
                        et.setText("");
                        Toast.makeText(this,
                                getResources().getString(R.string.loginErr), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        pref.setPrefString("posid", posid);
                    }
                }

                Intent select = new Intent(this, SelectCompanionActivity.class);
                select.putExtra("app_auto", true);
                startActivity(select);
                // finish removes the login screen from the back stack, so going back from the next
                // screen does not return here.
                finish();
            }
        }
    }
}
