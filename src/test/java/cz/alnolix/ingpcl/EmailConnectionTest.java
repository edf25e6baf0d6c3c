package cz.alnolix.ingpcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailConnectionTest {
	private GreenMail smtp;
	private final StringBuilder calls = new StringBuilder();
	private final Dismissable parent = new Dismissable() {
		public void dismissProgressDialog() { calls.append("dismiss "); }
		public void infoEnd(boolean isEmail, boolean success) { calls.append(isEmail).append(",").append(success); }
	};

	@After
	public void tearDown() {
		if (smtp != null) smtp.stop();
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
	}

	private void send(int port, File attachment) throws Exception {
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", Integer.toString(port));
		new EmailConnection("zakaznik@example.com", "Účtenka", "<html><body>Částka 12,50</body></html>", parent, attachment).sendMail();
		// the callback comes on the UI thread once the sending thread ends
		for (int i = 0; i < 200 && calls.indexOf(",") < 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void sendsHtmlWithAttachmentThenCallsBack() throws Exception {
		// dynamicPort lets GreenMail choose a free port instead of 3025, and the actual port is
		// read back when sending.
		smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		File png = File.createTempFile("sgn", ".png");
		byte[] data = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
		Files.write(png.toPath(), data);

		send(smtp.getSmtp().getPort(), png);

		assertEquals("dismiss true,true", calls.toString());
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("Účtenka", m.getSubject());
		assertEquals("zakaznik@example.com", m.getAllRecipients()[0].toString());
		MimeMultipart parts = (MimeMultipart) m.getContent();
		assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
		assertTrue(((String) parts.getBodyPart(0).getContent()).contains("Částka 12,50"));
		// The attachment keeps the temp file's name, and its content must match the written bytes
		// exactly.
		assertEquals(png.getName(), parts.getBodyPart(1).getFileName());
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		try (InputStream in = parts.getBodyPart(1).getInputStream()) {
			in.transferTo(got);
		}
		assertArrayEquals(data, got.toByteArray());
	}

	@Test
	public void unreachableServerCallsBackFailure() throws Exception {
		int port;
		// Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
		// there, so the send fails.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		send(port, null);
		// dismissProgressDialog is still called before the failure is reported through infoEnd.
		assertEquals("dismiss true,false", calls.toString());
	}
}
