/*
 * Checked exception with no state of its own; its four constructors pass an optional message and
 * cause on to Exception.
 */
package nl.renmelix.data;

public class NotConnectedException extends Exception {

	public NotConnectedException(Throwable cause) {
		super(cause);
	}

	public NotConnectedException(String message, Throwable e) {
		super(message, e);
	}

	public NotConnectedException(String message) {
		super(message);
	}

	public NotConnectedException() {
	}
}
