// Stand-in server (test code): an error reply of the API. The type names the app's exception class
// (see Reply.ERROR_HEADER); confirmedSync tells the app that the banks were stored all the same.
package net.pellaro.standin;

public class ServiceError extends Exception {
	private static final long serialVersionUID = 1L;
	public final String type;
	public final boolean confirmedSync;

	public ServiceError(String type, String message) {
		this(type, message, false);
	}

	public ServiceError(String type, String message, boolean confirmedSync) {
		super(message);
		this.type = type;
		this.confirmedSync = confirmedSync;
	}
}
