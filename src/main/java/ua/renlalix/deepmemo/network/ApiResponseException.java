/*
 * Checked exception that carries a server error description, which printStackTrace logs as a
 * warning before printing the usual trace.
 */
package ua.renlalix.deepmemo.network;

import android.util.Log;

public class ApiResponseException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String errorDescription;

	public ApiResponseException(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public void printStackTrace() {
		Log.w("API", "Server responded with status 'error', description: "
				+ errorDescription);
		super.printStackTrace();
	}
}
