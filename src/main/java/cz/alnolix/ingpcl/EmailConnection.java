package cz.alnolix.ingpcl;

import android.os.AsyncTask;

import java.io.File;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Utility for sending an HTML e-mail, with a file attached when one is given. The SMTP server is
 * JavaMail's own setting, the system properties mail.smtp.host and mail.smtp.port (by default
 * localhost:25); the sender is mail.from, else JavaMail's local address.
 */
public class EmailConnection {

	private String to;
	private String subject;
	private String html;
	private Dismissable parent;
	private File attachment;

	/**
	 * @param parent
	 *            This object, when not null, is called back after the sending ends.
	 */
	public EmailConnection(String to, String subject, String html, Dismissable parent) {
		this(to, subject, html, parent, null);
	}

	public EmailConnection(String to, String subject, String html, Dismissable parent, File attachment) {
		this.to = to;
		this.subject = subject;
		this.html = html;
		this.parent = parent;
		this.attachment = attachment;
	}

	/**
	 * Creates asynctask for sending the e-mail and starts it.
	 */
	public void sendMail() {
		SendMailTask task = new SendMailTask();
		task.execute(new Void[1]);
	}

	/**
	 * Asynchronous sending of the e-mail.
	 */
	private class SendMailTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
				message.setFrom();
				message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
				message.setSubject(subject, "UTF-8");
				if (attachment == null) {
					message.setText(html, "UTF-8", "html");
				} else {
					MimeBodyPart body = new MimeBodyPart();
					body.setText(html, "UTF-8", "html");
					MimeBodyPart file = new MimeBodyPart();
					file.attachFile(attachment);
					message.setContent(new MimeMultipart(body, file));
				}
				Transport.send(message);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// onPostExecute runs on the UI thread, so the parent can update its dialogs from here.
			if (parent != null) {
				parent.dismissProgressDialog(); // removes progress dialog
				parent.infoEnd(true, success); // shows the e-mail result
			}
		}
	}
}
