/*
 * Shows the amount and currency chosen earlier, collects an invoice number and hands all three to
 * TransactionActivity as an amount sale. The amount text and currency index arrive as intent
 * extras and are passed on unchanged.
 */
package cz.alnolix.ingpcl;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.ingpcl.taxi.General;
import cz.alnolix.ingpcl.utils.InvoiceInputFilter;
import cz.alnolix.ingpcl.utils.TraActType;
import cz.alnolix.mposservice.R;

/**
 * Invoice input Activity
 */

public class InvoiceInputActivity extends IngServiceActivity {
    private int selCur;
    private String strAmount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_input);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        EditText et;
        String curName = "CZK";

        Intent in = getIntent();
        strAmount = in.getStringExtra("strAmount");
        // Is -1 when the caller gave no currency index, which then falls through to the CZK label
        // below.
        selCur = in.getIntExtra("curPos", -1);

        TextView tv = findViewById(R.id.viewAmount);
        // Any index outside General.myCurrencies, for example 3 with two currencies, or a null
        // table shows CZK instead of failing.
        if (selCur < 0 || General.myCurrencies == null || General.myCurrencies.length <= selCur) {
            curName = "CZK";
        } else {
            curName = General.myCurrencies[selCur].curName;
        }
        tv.setText(strAmount + " " + curName);

        et = findViewById(R.id.editInvoice);
        // InvoiceInputFilter restricts typing, and sendOnClick still re-checks the length before
        // sending.
        et.setFilters(new InputFilter[] { new InvoiceInputFilter(this) });
    }

    /**
     * Method calls on click on Send button. Checks filled String for validation.
     * If String is good it starts the transaction activity with it.
     * @param v the send button
     */
    public void sendOnClick(View v) {
        String invoice = null;
        EditText etInvoice = null;

        etInvoice = findViewById(R.id.editInvoice);
        if (etInvoice != null) {
            invoice = etInvoice.getText().toString();
        }

        // More than ten characters clears the field and shows a toast; ten or fewer, including an
        // empty field, proceeds. invoice is null only if the field view was not found.
        if (invoice == null || invoice.length() > 10) {
            if (etInvoice != null) {
                etInvoice.setText("");
            }
            Toast toast = Toast.makeText(
                    this, getResources().getText(R.string.filterTooLong), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // The result is set before finish so the caller sees RESULT_OK, and this activity
            // leaves the back stack once TransactionActivity starts.
            setResult(RESULT_OK);

            Intent intent = new Intent(this, TransactionActivity.class);
            intent.putExtra("action", TraActType.ACTION_SELL_AM);
            intent.putExtra("strAmount", strAmount);
            intent.putExtra("curPos", selCur);
            intent.putExtra("invoice", invoice);
            startActivity(intent);
            finish();
        }
    }
}
