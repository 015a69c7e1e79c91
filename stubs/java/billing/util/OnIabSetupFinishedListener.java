package billing.util;

/**
 * Plain stand-in for the store's billing helper (not the store's code): told the end of set-up.
 */
public interface OnIabSetupFinishedListener {

	void onIabSetupFinished(IabResult result);
}
