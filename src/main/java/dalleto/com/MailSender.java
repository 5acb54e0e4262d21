/*
 * Sends a form-encoded string by HTTP POST on its own thread to a fixed mail endpoint and reports
 * the result through the host's banner. Only an HTTP 200 reply whose body is exactly "1" leads to
 * getKeysC; another body, another status or any exception leads to getKeysD. Each path closes what
 * was opened, calls BookView.commit(owner), shows the banner with a 1000 ms delay and clears the
 * host's pendingSender.
 */
package dalleto.com;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class MailSender extends Thread {

	private final BookView owner;
	private String postData;

	public MailSender(BookView owner, String postData) {
		this.owner = owner;
		this.postData = postData;
	}

	public final void run() {
		try {
			HttpConnection connection = null;

			String requestURI = "http://www.mailhost.example:80/Mail/mail.php";

			InputStream inputStream = null;
			OutputStream outputStream = null;

			try {
				connection =
					(HttpConnection)
						Connector.open(requestURI);

				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0" +
						" Confirguration/CLDC-1.0");
				connection.setRequestProperty("Accept_Language", "en-US");
				connection.setRequestProperty("Content-Type", "application/" +
						"x-www-form-urlencoded");
				
				outputStream = connection.openOutputStream();
				// postData goes out as bytes in the platform default encoding.
				outputStream.write(postData.getBytes());

				// Asking for the response code finishes the request and waits for the server's
				// status line.
				final int resultCode =
						connection.getResponseCode();

				if (resultCode == HttpConnection.HTTP_OK) {
					StringBuffer responseContent = new StringBuffer();
					
					inputStream =
							connection.openDataInputStream();
					
					int value;

					// Each byte read becomes one char, so the body is compared byte for byte with
					// "1".
					while ((value = inputStream.read()) != -1) {
						responseContent.append((char)value);
					}

					// the server answers "1" when the mail was accepted
					if (responseContent.toString().
							compareTo("1") != 0) {
						// Streams and connection are closed before the banner is shown; close
						// failures are ignored.
						try {
							if (inputStream != null) {
								inputStream.close();
							}

							if (outputStream != null) {
								outputStream.close();
							}

							if (connection != null) {
								connection.close();
							}
						} catch (IOException ioEx) {}

						BookView.commit(owner);

						// An existing banner is updated with new keys and a 1000 ms delay instead
						// of being replaced; either way it is started.
						if (owner.getHost().banner == null) {
							owner.getHost().banner = new DelayedAction(owner.getHost(), owner.getKeysD(), null, 1000L);
							owner.getHost().banner.start();
						} else {
							owner.getHost().banner.update(owner.getKeysD(), null, 1000L);
							owner.getHost().banner.start();
						}
					
						// Cleared on every path, so the host no longer refers to this sender once
						// it has reported.
						owner.getHost().pendingSender = null;
					} else {
						try {
							if (inputStream != null) {
								inputStream.close();
							}

							if (outputStream != null) {
								outputStream.close();
							}
							
							if (connection != null) {
								connection.close();
							}
						} catch (IOException ioEx) {}
						
						BookView.commit(owner);

						if (owner.getHost().banner == null) {
							owner.getHost().banner = new DelayedAction(owner.getHost(), owner.getKeysC(), null, 1000L);
							owner.getHost().banner.start();
						} else {
							owner.getHost().banner.update(owner.getKeysC(), null, 1000L);
							owner.getHost().banner.start();
						}
						
						owner.getHost().pendingSender = null;
					}
				} else {
					// On a non-200 status the input stream was never opened, so only the output
					// stream and connection are closed.
					try {
						if (outputStream != null) {
							outputStream.close();
						}
						
						if (connection != null) {
							connection.close();
						}
					} catch (IOException ioEx) {}

					BookView.commit(owner);
					
					if (owner.getHost().banner == null) {
						owner.getHost().banner = new DelayedAction(owner.getHost(), owner.getKeysD(), null, 1000L);
						owner.getHost().banner.start();
					} else {
						owner.getHost().banner.update(owner.getKeysD(), null, 1000L);
						owner.getHost().banner.start();
					}
					
					owner.getHost().pendingSender = null;
				}
			} catch (Exception ex) {
				try {
					if (inputStream != null) {
						inputStream.close();
					}

					if (outputStream != null) {
						outputStream.close();
					}
					
					if (connection != null) {
						connection.close();
					}
				} catch (IOException ioEx) {}

				BookView.commit(owner);
				
				if (owner.getHost().banner == null) {
					owner.getHost().banner = new DelayedAction(owner.getHost(), owner.getKeysD(), null, 1000L);
					owner.getHost().banner.start();
				} else {
					owner.getHost().banner.update(owner.getKeysD(), null, 1000L);
					owner.getHost().banner.start();
				}
				
				owner.getHost().pendingSender = null;
			}
		} catch (Exception ex) {}
	}
}
