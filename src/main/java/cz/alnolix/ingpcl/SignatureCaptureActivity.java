/*
 * Guides the customer through a signature check for a transaction passed in the "trx" intent
 * extra. The steps are a portrait receipt view, a landscape drawing pad and a portrait preview of
 * the saved signature. Button handlers move the state field between these steps. Each handler then
 * calls renderContent, which swaps the whole layout, so views must be looked up again after every
 * change. The captured drawing is saved as a PNG in a private app directory. After verification,
 * an undismissable dialog offers to email the transaction HTML with that file, and the activity
 * then finishes with RESULT_OK. Cancel from the receipt or the preview returns RESULT_CANCELED.
 */
package cz.alnolix.ingpcl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cz.alnolix.ingpcl.db.Transaction;
import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.services.IngServiceActivity;
import cz.alnolix.ingpcl.utils.SignatureCaptureView;
import cz.alnolix.mposservice.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureCaptureActivity extends IngServiceActivity {

	/**
	 * Step order: receipt, drawing, preview. Cancel and clear step back, and capture steps
	 * forward.
	 */
	private enum State {
		FIRST_RCPT, SECOND_CAPTURE, THIRD_VERIFY;
	}

	private State state;
	private Transaction trx;

	/**
	 * Saved signature PNG from the last capture; it is deleted whenever the drawing step is
	 * entered again.
	 */
	private File currentFile;
	/**
	 * Limits the "signature required" toast to the first time the receipt is shown, not after
	 * returning from the drawing step.
	 */
	private boolean firstTime;

	/**
	 * Currently shown dialog, kept so its button handlers can dismiss it and clear the field.
	 */
	private AlertDialog dialog;

	private final static String TAG = "SGN_CAP";

	private void populateWebView(WebView webView) {
		if (webView == null)
			return;

		// Fits the receipt HTML to the view width with zoom allowed, while the view itself takes
		// no focus or clicks.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setFocusable(false);
		webView.setClickable(false);
		webView.setFocusableInTouchMode(false);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from following any link in the receipt.
				return true;
			}
		});

		String htmlBody = trx.toHtmlString(true);
		webView.loadDataWithBaseURL(null, htmlBody, "text/html", "UTF-8", null);
	}

	private void renderContent() {
		switch (state) {
		case FIRST_RCPT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.sgncap_info);
			WebView webView = (WebView) findViewById(R.id.rcptTrx);

			populateWebView(webView);

			if (firstTime) {
				Toast toast = Toast.makeText(this,
						getResources().getString(R.string.trx_sgn_req),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				firstTime = false;
			}

			break;

		case SECOND_CAPTURE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			setContentView(R.layout.sgncap_capture);

			// A file left from an earlier capture is removed before a new drawing starts.
			if ((currentFile != null) && (currentFile.exists())) {
				// delete lost signature
				currentFile.delete();
				currentFile = null;
			}
			break;

		case THIRD_VERIFY:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			setContentView(R.layout.sgncap_result);
			ImageView signatureView = (ImageView) findViewById(R.id.signature_view);

			// A bitmap is shown only when a signature file was saved.
			if ((currentFile != null) && (signatureView != null)) {
				Bitmap bitmap = BitmapFactory.decodeFile(currentFile
						.getAbsolutePath());
				signatureView.setImageBitmap(bitmap);
			}

			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		state = State.FIRST_RCPT;
		firstTime = true;
		currentFile = null;

		Intent intent = getIntent();
		trx = (Transaction) intent.getSerializableExtra("trx");

		renderContent();
	}

	/**
	 * Cancel ends the activity from the receipt or preview, but from the drawing step it only
	 * returns to the receipt.
	 */
	public void cancelOnClick(View v) {
		switch (state) {
		case FIRST_RCPT:
		case THIRD_VERIFY:
			Intent i = new Intent();
			setResult(Activity.RESULT_CANCELED, i);
			finish();
			break;

		case SECOND_CAPTURE:
			state = State.FIRST_RCPT;
			renderContent();
			break;
		}
	}
	
	private void sendEmailWithSgn(String emailTo) {
		if (currentFile == null) {
    		IngCZService.PclLog.e(this, TAG,
    				"email send attempt with file null");
    	} else {
	    	// The body joins a fixed HTML intro with the receipt from trx.toHtmlString(false), and
	    	// the PNG is attached.
	    	String s = trx.toHtmlString(false);
	        EmailConnection gmail = new EmailConnection(
	        		emailTo,
	                "Transakce s ověřením podpisu",
	                "<html>\n<body>\n\n" +
	                "U následující transakce bylo potřeba ověřit podpis držitele karty.<br /> \n" +
	                "Zaznamenaný podpis je v přiloženém souboru.<br /><br /> \n" +
	                s + "\n</body>\n</html>",
	                null,
	                currentFile);
	        gmail.sendMail();
    	}
	}
	
	private void handleDialogForEmail() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	LayoutInflater inflater = getLayoutInflater();
    	
        View alertLayout = inflater.inflate(R.layout.dialog_email_input,
        		(ViewGroup) findViewById(R.id.sgncap_result), false);
        
        final EditText etEmail = (EditText)alertLayout.findViewById(R.id.emailAddress);
        
        builder.setView(alertLayout);
        builder.setTitle(getResources().getString(R.string.sgn_email_title));
        builder.setPositiveButton(getResources().getString(R.string.sgn_email_send),
        		new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	if (SignatureCaptureActivity.this.dialog != null) {
	            	SignatureCaptureActivity.this.dialog.dismiss();
	            	SignatureCaptureActivity.this.dialog = null;
	            }
	        	
	        	if (etEmail != null) {
	        		String email = etEmail.getText().toString();
	        		
	        		// An empty address skips the email, but the activity still finishes with
	        		// RESULT_OK.
	        		if (!email.equalsIgnoreCase("")) {
	        			sendEmailWithSgn(email);
	        		}
	        	}
	        	
	        	Intent i = new Intent();
				setResult(Activity.RESULT_OK, i);
				finish();
	        }
	    });
        
        builder.setNegativeButton(getResources().getString(R.string.sgn_email_none),
        		new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
            	if (SignatureCaptureActivity.this.dialog != null) {
	            	SignatureCaptureActivity.this.dialog.dismiss();
	            	SignatureCaptureActivity.this.dialog = null;
	            }
            	
            	Intent i = new Intent();
				setResult(Activity.RESULT_OK, i);
				finish();
	        }
	    });

        dialog = builder.create();
        // The dialog cannot be dismissed by back or an outside touch, so one of the two buttons
        // must end the flow.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
	}

	/**
	 * Capture advances the steps. In the drawing step it saves the bitmap before switching,
	 * because renderContent replaces the drawing view.
	 */
	public void captureOnClick(View v) {
		switch (state) {
		case FIRST_RCPT:
			state = State.SECOND_CAPTURE;
			renderContent();
			break;
		case SECOND_CAPTURE:
			saveSignature();
			state = State.THIRD_VERIFY;
			renderContent();
			break;
		case THIRD_VERIFY:
			handleDialogForEmail();
			break;
		}
	}

	private void saveSignature() {
		if (state != State.SECOND_CAPTURE) {
			IngCZService.PclLog.e(this, TAG, "saveSignature call in bad state - " + state);
		} else {
			SignatureCaptureView v = (SignatureCaptureView) findViewById(R.id.sgncap_capture);

			if (v == null) {
				IngCZService.PclLog.e(this, TAG,
						"unable to find view for signature input!");
			} else {
				// Renders the drawing view at its current size into an RGB_565 bitmap, which has
				// no alpha channel.
				Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
						Bitmap.Config.RGB_565);
				Canvas c = new Canvas(b);
				v.draw(c);

				ContextWrapper cw = new ContextWrapper(getApplicationContext());
				File directory = cw.getDir(
						getResources().getString(R.string.sgn_cap_ext_dir),
						MODE_PRIVATE);
				// The file name is built from terminal ID, batch and transaction ID, so a new
				// capture for the same transaction overwrites the file.
				String fileName = trx.getTermID() + "_" + trx.getBatch() + "_"
						+ trx.getTransId() + "_sgn.png";

				currentFile = new File(directory, fileName);

				FileOutputStream mFileOutStream;
				try {
					mFileOutStream = new FileOutputStream(currentFile);

					// PNG is lossless, so the quality value 90 is ignored by Bitmap.compress.
					b.compress(Bitmap.CompressFormat.PNG, 90, mFileOutStream);

					mFileOutStream.flush();
					mFileOutStream.close();

				} catch (FileNotFoundException e) {
					IngCZService.PclLog.e(this, TAG,
							"unable to open output stream to file", e);
				} catch (IOException e) {
					IngCZService.PclLog.e(this, TAG, "ioexception during file operation", e);
				}
			}
		}
	}

	/**
	 * Clear wipes the drawing in the capture step, while in the preview it returns to drawing,
	 * which also deletes the saved file.
	 */
	public void clearOnClick(View v) {
		switch (state) {
		case FIRST_RCPT:
			IngCZService.PclLog.e(this, TAG, "clear call in bad state - " + state);
			break;
		case SECOND_CAPTURE:
			SignatureCaptureView view = (SignatureCaptureView) findViewById(R.id.sgncap_capture);
			if (view != null) {
				view.clearView();
			}
			break;

		case THIRD_VERIFY:
			state = State.SECOND_CAPTURE;
			renderContent();
			break;
		}
	}

	private void showRcpt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.dialog_sgn_rcpt,
        		(ViewGroup) findViewById(R.id.sgncap_result), false);

        builder.setView(alertLayout);
        builder.setTitle(getResources().getString(R.string.sgn_rcpt_title));
        builder.setPositiveButton(getResources().getString(R.string.sgn_rcpt_close),
        		new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	if (SignatureCaptureActivity.this.dialog != null) {
	            	SignatureCaptureActivity.this.dialog.dismiss();
	            	SignatureCaptureActivity.this.dialog = null;
	            }
            }
        });

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        
        // The WebView is looked up on the dialog after show(), once the dialog's inflated layout
        // is attached.
        WebView webView = (WebView) dialog.findViewById(R.id.rcptTrx);
        populateWebView(webView);
	}

	public void showRcptOnClick(View v) {
		switch (state) {
		case THIRD_VERIFY:
			showRcpt();
			break;

		default:
			IngCZService.PclLog.e(this, TAG,
					"show rcpt call in bad state - " + state);
		}
	}

	/**
	 * Back button acts as the cancel button
	 */
	@Override
	public void onBackPressed() {
		// When the current layout has no cancel button, back does nothing.
		Button bCancel = (Button) findViewById(R.id.sgn_button_cancel);
		if (bCancel != null) {
			bCancel.performClick();
		}
	}
}
