package billing.util;

/**
 * Plain stand-in for the store's billing helper (not the store's code): told the answer to an inventory query.
 */
public interface OnQueryInventoryFinishedListener {

	void onQueryInventoryFinished(IabResult result, Inventory inventory);
}
