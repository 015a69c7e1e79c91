package billing.util;

/**
 * Plain stand-in for the store's billing helper (not the store's code): the outcome of one billing call.
 * A response of 0 is success; any other value is a failure (-1005: the user cancelled).
 */
public class IabResult {

	private final int response;
	private final String message;

	IabResult(int response, String message) {
		this.response = response;
		// The message is kept as given, whereas the sample helper appends the response's
		// description to it.
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
