/*
 * Shows one help page, chosen by the HelpType extra of the launching intent. onCreate reads the
 * type, loadFile reads the matching raw resource fully into memory and decodes it as ISO-8859-2,
 * and the text is rendered as HTML into the help view.
 */
package cz.alnolix.ingpcl;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.mposservice.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class HelpShowActivity extends IngServiceActivity {

	public static final String INTENT_SHOW_TYPE = "type";

	/**
	 * Reads the whole resource in 1024-byte chunks. An IOException is only printed, and whatever
	 * was read before it is still decoded and returned.
	 */
	private String loadFile(HelpType type) {
		InputStream ins = null;
		switch(type) {
		case TERMINAL:
			ins = getResources().openRawResource(R.raw.terminal);
			break;
		case APPLICATION:
			ins = getResources().openRawResource(R.raw.mpos);
			break;
		case PAIRING:
			ins = getResources().openRawResource(R.raw.pairing);
			break;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
            byte[] buf = new byte[1024];
            int len;
            // The loop ends only when read returns -1 at the end of the stream, because the
            // condition is >= 0.
            while((len = ins.read(buf, 0, buf.length)) >= 0) {
                out.write(buf, 0, len);
            }
            ins.close();
        } catch (IOException e) {
			e.printStackTrace();
		}

		String ret;
		try {
			// The raw help files are decoded as the Latin-2 charset. If that charset is
			// unsupported, the platform default is used instead.
			ret = out.toString("ISO-8859-2");
		} catch (UnsupportedEncodingException e) {
			ret = out.toString();
		}
		return ret;
	}

	/**
	 * The suppression covers Html.fromHtml(String), the one-argument form that is deprecated on
	 * newer API levels.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_show);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	//locks screen to portrait orientation, so that it's not rotating

		HelpType type = (HelpType) getIntent().getSerializableExtra(INTENT_SHOW_TYPE);
		String src = loadFile(type);
		TextView tv = (TextView) this.findViewById(R.id.helptxt);
		tv.setText(Html.fromHtml(src));
	}
}
