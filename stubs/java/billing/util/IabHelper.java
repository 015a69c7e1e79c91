package billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Plain stand-in for the store's billing helper and the store behind it (not the store's code). It
 * answers unpaid: the store knows no product, the user owns nothing and every purchase flow fails.
 * Only a test's own call to the static setters below (addProduct, letPurchaseThrough,
 * addOwnedPurchase, resetStore) changes that; no class of the app calls them. Asynchronous answers
 * come on the main thread.
 */
public class IabHelper {

	static final int RESULT_OK = 0;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_ITEM_NOT_OWNED = 8;
	static final int RESULT_USER_CANCELLED = -1005;

	/* the store: the same for every helper, as on a device */
	private static final Map<String, SkuDetails> products = new HashMap<String, SkuDetails>();
	private static final Set<String> letThrough = new HashSet<String>();
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLog = false;
	private String debugTag = "IabHelper";

	/* the running purchase flow */
	private int requestCode;
	private String purchaseSku;
	private String payload;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// no signature is checked here, so the key is not kept
	}

	/** Test only: the store knows this product. */
	public static synchronized void addProduct(String sku, String type, String title, String description, String price) {
		products.put(sku, new SkuDetails(type, title, description, price));
	}

	/** Test only: a purchase flow for this product goes through. */
	public static synchronized void letPurchaseThrough(String sku) {
		letThrough.add(sku);
	}

	/** Test only: the user owns an unconsumed purchase of this product. */
	public static synchronized Purchase addOwnedPurchase(String sku) {
		Purchase purchase = newPurchase(sku, "");
		owned.put(sku, purchase);
		return purchase;
	}

	/** Test only: back to unpaid (no product, nothing let through, nothing owned). */
	public static synchronized void resetStore() {
		products.clear();
		letThrough.clear();
		owned.clear();
	}

	private static Purchase newPurchase(String sku, String payload) {
		String receipt = "{\"orderId\":\"" + UUID.randomUUID() + "\",\"productId\":\"" + sku
				+ "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"developerPayload\":\"" + payload + "\"}";
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(receipt.getBytes("UTF-8"));
			return new Purchase(sku, receipt, Base64.encodeToString(digest, Base64.NO_WRAP));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void enableDebugLogging(boolean enable, String tag) {
		debugLog = enable;
		debugTag = tag;
	}

	private void log(String msg) {
		if (debugLog) {
			Log.d(debugTag, msg);
		}
	}

	/**
	 * Setup always succeeds here, answered on the main looper, unlike the sample billing helper,
	 * which binds to the store's billing service and reports a failure when billing is
	 * unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		log("startSetup");
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
			}
		});
	}

	public void dispose() {
		log("dispose");
		purchaseListener = null;
	}

	/**
	 * No check is made that setup has finished or that no other asynchronous operation is running,
	 * unlike the sample helper, which throws IllegalStateException in those cases.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		log("launchPurchaseFlow " + sku);
		this.requestCode = requestCode;
		this.purchaseSku = sku;
		this.payload = payload;
		this.purchaseListener = listener;
		activity.startActivityForResult(new Intent("billing.util.PURCHASE").putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		log("handleActivityResult " + resultCode);
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		// The data intent is ignored here; the sample helper reads the purchase and its signature
		// from it and reports an error when data is null.
		Purchase purchase = null;
		synchronized (IabHelper.class) {
			if (resultCode == Activity.RESULT_OK && letThrough.contains(purchaseSku)) {
				purchase = newPurchase(purchaseSku, payload);
				owned.put(purchaseSku, purchase);
			}
		}
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(RESULT_ITEM_UNAVAILABLE, "Purchase failed: " + purchaseSku), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), purchase);
		}
		return true;
	}

	/** The owned purchases, with the details of those and of moreSkus that the store knows. */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
		Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			inventory.purchases.putAll(owned);
			if (querySkuDetails) {
				for (String sku : owned.keySet()) {
					addDetails(inventory, sku);
				}
				if (moreSkus != null) {
					for (String sku : moreSkus) {
						addDetails(inventory, sku);
					}
				}
			}
		}
		return inventory;
	}

	private static void addDetails(Inventory inventory, String sku) {
		if (products.containsKey(sku)) {
			inventory.details.put(sku, products.get(sku));
		}
	}

	public void queryInventoryAsync(final OnQueryInventoryFinishedListener listener) {
		log("queryInventoryAsync");
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."),
						queryInventory(true, null));
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		log("consumeAsync " + purchase.getSku());
		mainHandler.post(new Runnable() {
			public void run() {
				boolean removed;
				synchronized (IabHelper.class) {
					Purchase own = owned.get(purchase.getSku());
					removed = own != null && own.getReceipt().equals(purchase.getReceipt());
					if (removed) {
						owned.remove(purchase.getSku());
					}
				}
				listener.onConsumeFinished(purchase, removed ? new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku())
						: new IabResult(RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
			}
		});
	}
}
