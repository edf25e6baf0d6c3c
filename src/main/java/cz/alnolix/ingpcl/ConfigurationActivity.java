/*
 * A settings screen that opens companion selection, terminal initialization and help, toggles the
 * invoice-input preference, changes the stored password, and wipes either the database alone or
 * the database plus preferences. The initialization button is enabled and red only while the
 * inherited service binding reports the terminal AVAILABLE, and it is gray and disabled otherwise.
 * That state is checked again in onCreate, onResume and on every bind and unbind callback. The
 * three confirmation dialogs share the single dialog field, so a second dialog cannot open while
 * one is showing, and whichever button closes a dialog clears that field.
 */
package cz.alnolix.ingpcl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Toast;

import cz.alnolix.ingpcl.db.DatabaseHelper;
import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.ingpcl.services.IngServiceBinding;
import cz.alnolix.ingpcl.services.TerminalState;
import cz.alnolix.ingpcl.utils.Preferences;
import cz.alnolix.mposservice.R;

public class ConfigurationActivity extends IngServiceActivity implements IngServiceBinding {

	/**
	 * Preferences wrapper created in onCreate. It holds the invoice-input flag and the pass string
	 * that the dialogs read and write.
	 */
	private Preferences pref;
    /**
     * Non-null while one of the confirmation dialogs is open. Each *OnClick method opens a dialog
     * only when this is null, and each dialog button resets it to null.
     */
    private Dialog dialog;
	
	@Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        dialog = null;
        pref = new Preferences(this);
        setContentView (R.layout.activity_configuration);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		final Button b = (Button)findViewById (R.id.button_initialization);
        // If the service is not bound yet, getTerminalBTState returns false here and the button
        // starts gray and disabled. activityBindService checks the state again once binding
        // completes.
        if (getTerminalBTState())
        {
            b.setEnabled(true);
            b.setBackgroundResource(R.drawable.back_button_red);
            b.setTextColor(ContextCompat.getColor(this, R.color.my_font_white));
        }
        else
        {
            b.setEnabled(false);
            b.setBackgroundResource(R.drawable.back_button_gray);
            b.setTextColor(ContextCompat.getColor(this, R.color.my_font_black));
        }
		// The checkbox mirrors the stored flag, which is false when it has never been saved.
		CheckedTextView ctv = (CheckedTextView)findViewById (R.id.set_invoice);
		if (pref.getPrefBool("invoice-input", false))
			ctv.setChecked (true);
		else
			ctv.setChecked (false);
	}

    @Override
    protected void onResume ()
    {
        super.onResume ();
        // Repeats the onCreate checks so that a terminal state or invoice flag changed on another
        // screen is shown when this screen returns to the front.
        final Button b = (Button)findViewById (R.id.button_initialization);
        if (getTerminalBTState())
        {
            b.setEnabled(true);
            b.setBackgroundResource(R.drawable.back_button_red);
            b.setTextColor(ContextCompat.getColor(this, R.color.my_font_white));
        }
        else
        {
            b.setEnabled(false);
            b.setBackgroundResource(R.drawable.back_button_gray);
            b.setTextColor(ContextCompat.getColor(this, R.color.my_font_black));
        }
		CheckedTextView ctv = (CheckedTextView)findViewById (R.id.set_invoice);
		if (pref.getPrefBool("invoice-input", false))
			ctv.setChecked (true);
		else
			ctv.setChecked (false);
    }

	public void peripheralsOnClick (View v)
	{
		Intent i = new Intent (this, SelectCompanionActivity.class);
		// Extras that SelectCompanionActivity reads on start.
		i.putExtra ("app_auto", false);
        i.putExtra ("settings", true);
		startActivity(i);
	}

	public void clearDbOnClick (View v)
    {
        // Guard against stacking dialogs; a tap while a dialog is open does nothing.
        if (dialog==null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder (this);
            builder.setTitle (getResources().getString(R.string.archClrTitle));
            builder.setMessage(getResources().getString(R.string.archClrQuestion));
            // The positive button only closes the dialog and clears the shared field; nothing is
            // deleted.
            builder.setPositiveButton(getResources().getString(R.string.archClrKeep), new DialogInterface.OnClickListener ()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (ConfigurationActivity.this.dialog!=null)
                    {
                        ConfigurationActivity.this.dialog.dismiss();
                        ConfigurationActivity.this.dialog = null;
                    }

                }
            });
            // The negative button is the destructive one. It recreates the database but leaves
            // preferences untouched, unlike clearAllOnClick.
            builder.setNegativeButton(getResources().getString(R.string.archClrClear), new DialogInterface.OnClickListener ()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (ConfigurationActivity.this.dialog!=null)
                    {
                        ConfigurationActivity.this.dialog.dismiss();
                        ConfigurationActivity.this.dialog = null;
                    }
                    DatabaseHelper dh = new DatabaseHelper (ConfigurationActivity.this);
                    dh.recreateDB();
                    Toast.makeText (ConfigurationActivity.this, getResources().getString(R.string.archClrInfo),
                            Toast.LENGTH_SHORT).show ();
                }
            });
            dialog = builder.create();
            // Back presses and outside taps cannot close the dialog, so only a button can. Button
            // handlers are the only place that resets the shared field, and any other way of
            // closing would leave it non-null and block all later dialogs.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show ();
        }
    }

	public void clearAllOnClick (View v)
    {
        if (dialog==null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder (this);
            LayoutInflater inflater = getLayoutInflater ();
            // Inflated with the screen layout as parent so its layout params resolve, but it is
            // not attached there; builder.setView places it in the dialog.
            View alertLayout = inflater.inflate (R.layout.dialog_clear_all_verify, (ViewGroup)findViewById (R.id.confLayout), false);
            final EditText etPass = (EditText) alertLayout.findViewById (R.id.allclr_pass);

            builder.setView (alertLayout);

            builder.setTitle (getResources().getString(R.string.allClrTitle));

            builder.setPositiveButton(getResources().getString(R.string.allClrKeep), new DialogInterface.OnClickListener ()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (ConfigurationActivity.this.dialog!=null)
                    {
                        ConfigurationActivity.this.dialog.dismiss();
                        ConfigurationActivity.this.dialog = null;
                    }
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.allClrClear), new DialogInterface.OnClickListener ()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The entered password is read before the dialog is dismissed and kept in a
                    // final local.
                    final String pass = etPass.getText().toString();
                    if (ConfigurationActivity.this.dialog!=null)
                    {
                        ConfigurationActivity.this.dialog.dismiss();
                        ConfigurationActivity.this.dialog = null;
                    }
                    // Compared with the stored password, or with the built-in default when none
                    // has been stored. On a mismatch only an error toast appears and nothing is
                    // cleared.
                    if (!pass.equals(pref.getPrefString("pass", "1234")))
                    {
                        Toast.makeText (ConfigurationActivity.this, getResources().getString(R.string.loginErr),
                                Toast.LENGTH_SHORT).show ();
                    }
                    else
                    {
                        DatabaseHelper dh = new DatabaseHelper (ConfigurationActivity.this);
                        dh.recreateDB();
                        // Resets preferences to their initial values, chosen by the productionMode
                        // resource. This also resets the stored password.
                        pref.fillFirstValues(getResources().getBoolean(R.bool.productionMode));
                        // SplashScreen is started before this screen finishes, so the app
                        // continues from its entry screen.
                        Intent i = new Intent (ConfigurationActivity.this, SplashScreen.class);
                        ConfigurationActivity.this.startActivity(i);
                        Toast.makeText (ConfigurationActivity.this, getResources().getString(R.string.allClrInfo),
                                Toast.LENGTH_SHORT).show ();
                        Intent i1 = new Intent ();
                        // RESULT_END is set only on this path, just before this screen
                        // finishes.
                        setResult (MainActivity.RESULT_END, i1);
                        finish ();
                    }

                }
            });

            dialog = builder.create();

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show ();
        }
    }

	public void passOnClick (View v)
    {
        if (dialog==null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder (this);
            LayoutInflater inflater = getLayoutInflater ();
            View alertLayout = inflater.inflate (R.layout.dialog_change_pass, (ViewGroup)findViewById (R.id.confLayout), false);
            final EditText oldPassET = (EditText) alertLayout.findViewById (R.id.cur_pass);
            final EditText newPassET = (EditText) alertLayout.findViewById (R.id.new_pass);
            final EditText newPassVerET = (EditText) alertLayout.findViewById (R.id.new_pass_ver);

            builder.setView (alertLayout);

            builder.setTitle(getResources().getString(R.string.setPass));


            // Despite the button slot, this is the cancel action; it only closes the dialog.
            builder.setPositiveButton(getResources().getString(R.string.passKO), new DialogInterface.OnClickListener ()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (ConfigurationActivity.this.dialog!=null)
                    {
                        ConfigurationActivity.this.dialog.dismiss();
                        ConfigurationActivity.this.dialog = null;
                    }
                }
            });

            // This button applies the change once both checks in the handler pass.
            builder.setNegativeButton(getResources().getString(R.string.passOK), new DialogInterface.OnClickListener ()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (ConfigurationActivity.this.dialog!=null)
                    {
                        ConfigurationActivity.this.dialog.dismiss();
                        ConfigurationActivity.this.dialog = null;
                    }
                    String oldPass = oldPassET.getText().toString ();
                    String newPass = newPassET.getText().toString ();
                    String newPassVer = newPassVerET.getText().toString ();

                    // Both checks must pass. For example, with stored password "abc", current
                    // input "abc", new "x" and verification "y", the second test fails and
                    // loginErr is shown. The same message covers a wrong current password, so the
                    // user cannot tell which check failed.
                    if (!oldPass.equals(pref.getPrefString("pass", "1234")) || !newPass.equals(newPassVer))
                    {
                        Toast.makeText (ConfigurationActivity.this, getResources().getString(R.string.loginErr),
                                Toast.LENGTH_SHORT).show ();
                    }
                    else
                    {
                        // Later checks in clearAllOnClick and passOnClick compare against this
                        // stored value instead of the default.
                        pref.setPrefString ("pass", newPass);
                        Toast.makeText (ConfigurationActivity.this, getResources().getString(R.string.passInfo),
                                Toast.LENGTH_SHORT).show ();
                    }
                }
            });

            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show ();
        }
    }

    public void initializationOnClick (View view)
    {
        Intent i = new Intent (this, InitializationActivity.class);
        startActivity(i);
    }

    public void helpOnClick (View view)
    {
        Intent help = new Intent (this, HelpActivity.class);
        startActivity (help);
    }

	public void invoiceOnClick (View view)
	{
		// Flips the stored flag, which reads as false when unset, then writes it back and updates
		// the checkbox to match the new value.
		boolean set = pref.getPrefBool("invoice-input", false);
		if (set)
			set = false;
		else
			set = true;
		pref.setPrefBool("invoice-input", set);
		CheckedTextView ctv = (CheckedTextView)findViewById (R.id.set_invoice);
		if (set)
			ctv.setChecked (true);
		else
			ctv.setChecked (false);
	}

    /**
     * Called when the service connection is established. The super call runs first so the
     * inherited binding fields are set before getTerminalBTState reads them.
     */
    @Override
    public void activityBindService (IngCZService service)
    {
        super.activityBindService (service);
        if (getTerminalBTState())
        {
            Button b = (Button)findViewById (R.id.button_initialization);
            b.setEnabled(true);
            b.setBackgroundResource(R.drawable.back_button_red);
            b.setTextColor(ContextCompat.getColor(this, R.color.my_font_white));
        }
        else
        {
            Button b = (Button)findViewById (R.id.button_initialization);
            b.setEnabled(false);
            b.setBackgroundResource(R.drawable.back_button_gray);
            b.setTextColor(ContextCompat.getColor(this, R.color.my_font_black));
        }
    }
    /**
     * Called when the service connection ends. The state is read after super, so if super clears
     * mBound or the service reference, the button turns gray and disabled.
     */
    @Override
    public void activityUnbindService ()
    {
        super.activityUnbindService ();
        if (getTerminalBTState())
        {
            Button b = (Button)findViewById (R.id.button_initialization);
            b.setEnabled(true);
            b.setBackgroundResource(R.drawable.back_button_red);
            b.setTextColor(ContextCompat.getColor(this, R.color.my_font_white));
        }
        else
        {
            Button b = (Button)findViewById (R.id.button_initialization);
            b.setEnabled(false);
            b.setBackgroundResource(R.drawable.back_button_gray);
            b.setTextColor(ContextCompat.getColor(this, R.color.my_font_black));
        }
    }

	/**
	 * Returns true only when the binding flag is set, the service reference is non-null, and the
	 * service reports TerminalState.AVAILABLE. An unbound activity, a null service or any other
	 * terminal state yields false.
	 */
	public boolean getTerminalBTState () {
		boolean result = false;
		if (mBound && ingCzService != null) {
            if (ingCzService.getTerminalState() == TerminalState.AVAILABLE) {
                result = true;
            } else {
                result = false;
            }
        }
		return result;
	}
}
