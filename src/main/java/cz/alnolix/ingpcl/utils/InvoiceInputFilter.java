package cz.alnolix.ingpcl.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

import cz.alnolix.mposservice.R;

/**
 * Input filter of the invoice (variable symbol) field: lets through the letters a-z, A-Z and the
 * digits 0-9, the characters IngCZService accepts in a variable symbol. Any other character is
 * dropped with a toast. Deletions pass.
 */
public class InvoiceInputFilter implements InputFilter {
	private Context context;

	public InvoiceInputFilter(Context context) {
		this.context = context;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder allowed = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
				allowed.append(c);
		}
		// null keeps the typed text as it is
		if (allowed.length() == end - start)
			return null;
		Toast toast = Toast.makeText(context, context.getResources().getText(R.string.filterWrongChar), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		return allowed;
	}
}
