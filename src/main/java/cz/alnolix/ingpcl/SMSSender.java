package cz.alnolix.ingpcl;

import android.os.AsyncTask;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Utility for sending SMS.
 * 
 */
public class SMSSender {

	private String phone;
	private String text;
	private Dismissable parent;

	/**
	 * Prepares sender for new SMS.
	 * 
	 * @param phoneNumber
	 *            Recipients telephone number.
	 * @param text
	 *            SMS text.
	 * @param parent
	 *            This object is called in case of sucessfull/unsuccessfull SMS
	 *            sending.
	 */
	public SMSSender(String phoneNumber, String text, Dismissable parent) {
		phone = phoneNumber;
		this.text = text;
		this.parent = parent;
	}

	/**
	 * Creates asynctask for sending SMS and starts it.
	 */
	public void sendSMS() {
		SendSMSTask task = new SendSMSTask(phone, text);
		task.execute(new Void[1]);
	}

	/**
	 * Asynchronous sending of SMS.
	 */
	private class SendSMSTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The default SmsManager is fetched when the task is constructed, not when it runs.
		 */
		SmsManager mySmsManager = SmsManager.getDefault();
		private String phone;
		private String text;

		public SendSMSTask(String phone, String text) {
			this.phone = phone;
			this.text = text;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// divideMessage splits the text by the limit of its encoding: 160 characters in the GSM
			// 7-bit alphabet, 70 once a letter outside it needs 16-bit. More than one part is sent
			// as one multipart message.
			ArrayList<String> parts = mySmsManager.divideMessage(text);
			if (parts.size() > 1) { // the message is longer than one SMS
				// No sent or delivery intents are passed, so completion only means the message was
				// handed to SmsManager.
				mySmsManager.sendMultipartTextMessage(phone, null, parts, null, null);
			} else { // short message
				mySmsManager.sendTextMessage(phone, null, text, null, null);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			super.onPostExecute(nothing);
			// onPostExecute runs on the UI thread, so the parent can safely update its dialogs
			// from here.
			parent.dismissProgressDialog(); // removes progress dialog
			parent.infoEnd(false, true); // makes dialog with SMS sent result
		}
	}
}
