package billing.util;

/**
 * Plain stand-in for the store's billing helper (not the store's code): told the end of a purchase flow (purchase is null when it failed).
 */
public interface OnIabPurchaseFinishedListener {

	void onIabPurchaseFinished(IabResult result, Purchase purchase);
}
