package billing.util;

/**
 * Plain stand-in for the store's billing helper (not the store's code): told the end of consuming a purchase.
 */
public interface OnConsumeFinishedListener {

	void onConsumeFinished(Purchase purchase, IabResult result);
}
