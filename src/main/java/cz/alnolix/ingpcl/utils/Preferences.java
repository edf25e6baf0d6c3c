/*
 * Wraps one SharedPreferences store, opened in private mode by the first constructor call and
 * shared by every later instance through a static field. Typed getters and setters each read or
 * write a single key, usually a PREF_ constant, and every setter commits synchronously.
 * fillFirstValues resets device addresses, the POS id, two flags, the closure email and the
 * password in one commit.
 */
package cz.alnolix.ingpcl.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
* Preferences allows saving and loading of the configuration specific values required for e.g. configuration sendings
*/
public class Preferences {
    public static final String PREF_COMP_MAC = "comp-mac";
    public static final String PREF_PRINT_MAC = "print-mac";
    public static final String PREF_TAXI_MAC = "taxi-mac";
    public static final String PREF_PASS = "pass";
    public static final String PREF_PRINT_USE = "print-use";
    public static final String PREF_TAXI_USE = "taxi-use";
    public static final String PREF_POSID = "posid";
    public static final String PREF_TRX_COUNTER = "trx-counter";
    public static final String PREF_LAST_TRX_UNK = "trx-last";
    public static final String PREF_TRX_STARTED = "trx-started";
    public static final String PREF_SGN_CHECK = "sgn-check";
    public static final String PREF_INVOICE_INPUT = "invoice-input";
    public static final String PREF_EMAIL_CLS = "email-closure";

    public static final String PREF_DEF_PASS_RESET = "reset";
    public static final String PREF_DEF_PASS_DEV_VAL = "";
    public static final String PREF_DEF_PASS_VAL = "1234";
    public static final Integer PREF_DEF_TRX_COUNTER = 0;
    public static final String PREF_DEF_POSID_VAL = null;

    /**
     * Because this field is static, the Context passed to the first constructor decides the store
     * for all instances.
     */
    private static SharedPreferences sp = null;

    public Preferences(Context c) {
        if (sp == null) {
            sp = c.getSharedPreferences("cz.alnolix.mposservice", Context.MODE_PRIVATE);
        }
    }

    /**
     * erase old values and fill in the new ones
     * @param productionMode  set #1234 password in production mode, none in development one
     */
    public void fillFirstValues(boolean productionMode) {
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            // Passing null to putString removes the key, so later reads get their default. The
            // transaction counter, use flags and invoice input keep their stored values.
            e.putString(PREF_COMP_MAC, null).putString(PREF_TAXI_MAC, null).putString(PREF_PRINT_MAC, null).
                    putString(PREF_POSID, PREF_DEF_POSID_VAL).putBoolean(PREF_TRX_STARTED, false).
                    putBoolean(PREF_SGN_CHECK, false).putString(PREF_EMAIL_CLS, null);



            // Production mode stores PREF_DEF_PASS_VAL; development mode stores
            // PREF_DEF_PASS_DEV_VAL.
            if (productionMode)
                e.putString(PREF_PASS, PREF_DEF_PASS_VAL);
            else
                e.putString(PREF_PASS, PREF_DEF_PASS_DEV_VAL);

            // commit writes synchronously on the calling thread, and its success result is
            // ignored.
            e.commit();
        }
    }

    public String getPrefString(String key, String defValue) {
        // Returns null rather than defValue when no store exists, unlike getPrefBool.
        return sp != null ? sp.getString(key, defValue) : null;
    }

    public void setPrefString(String key, String newValue) {
        if (sp != null)
            sp.edit().putString(key, newValue).commit();

    }

    public Integer getPrefInt(String key, Integer defValue) {
        // Follows the same null-return rule as getPrefString. defValue is unboxed here, so a null
        // default throws NullPointerException.
        return sp != null ? sp.getInt(key, defValue) : null;
    }

    public void setPrefInt(String key, Integer newValue) {
        if (sp != null)
            sp.edit().putInt(key, newValue).commit();

    }

    public boolean getPrefBool(String key, boolean defValue) {
        return sp != null ? sp.getBoolean(key, defValue) : defValue;
    }

    public void setPrefBool(String key, boolean newValue) {
        if (sp != null)
            sp.edit().putBoolean(key, newValue).commit();

    }

}
