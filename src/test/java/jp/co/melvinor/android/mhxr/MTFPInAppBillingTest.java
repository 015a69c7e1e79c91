/*
 * Exercises MTFPInAppBilling against a billing helper whose store the test fills with products and
 * owned purchases, and in which it chooses which purchases succeed. Each test starts with an
 * instance whose initialize finished when the main looper ran; the engine's record is cleared
 * afterwards, so only the test's own calls count. Purchase results reach billing through
 * BootActivity, as the system delivers them, and receipts saved in shared preferences are read
 * directly.
 */
package jp.co.melvinor.android.mhxr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import billing.util.IabHelper;
import billing.util.Purchase;
import engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MTFPInAppBillingTest {

	private BootActivity activity;
	private MTFPInAppBilling billing;

	@Before
	public void setUp() {
		// The helper's store is static, so it is reset before each test.
		IabHelper.resetStore();
		activity = Robolectric.buildActivity(BootActivity.class).setup().get();
		billing = new MTFPInAppBilling(activity);
		billing.initialize("key");
		idle();
		// Cleared after setup so setup's own calls are not counted.
		Engine.clear();
	}

	@After
	public void tearDown() {
		// mInstance is static; clearing it keeps one test's instance from reaching the next.
		MTFPInAppBilling.mInstance = null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences receipts() {
		return activity.getSharedPreferences("payment_receipts", Context.MODE_PRIVATE);
	}

	/** Purchases sku and returns the result through BootActivity as the system does. */
	private void purchase(String sku, int resultCode) {
		assertTrue(billing.startPurchase(sku));
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Purchases are started with request code 10001.
		assertEquals(10001, started.requestCode);
		// The result goes to the activity, which hands it to billing; idling runs the callbacks.
		shadowOf(activity).receiveResult(started.intent, resultCode, null);
		idle();
	}

	@Test
	public void initializeSetsUpOnce() {
		MTFPInAppBilling fresh = new MTFPInAppBilling(activity);
		fresh.initialize("key");
		// Setup finishes only once the main looper runs.
		assertFalse(fresh.isServiceConnected());
		idle();
		assertTrue(fresh.isServiceConnected());
		IabHelper helper = fresh.helper;
		fresh.initialize("other");
		// A second initialize keeps the first helper, even with another key.
		assertSame(helper, fresh.helper);
	}

	@Test
	public void validateAddonsHandsFourSlotsPerId() {
		IabHelper.addProduct("gem", "inapp", "Gems", "100 gems", "120");
		billing.clearProductIds();
		billing.addProductId("gem");
		billing.addProductId("unknown");
		billing.validateAddons();
		// Four slots per requested id: id, title, description, price; an unknown id leaves its
		// four slots null.
		assertArrayEquals(new String[] {"gem", "Gems", "100 gems", "120", null, null, null, null},
				(String[]) Engine.calls("onProductList").get(0).args[0]);
		assertFalse(billing.isWorking());
	}

	@Test
	public void cancelledPurchaseReachesNothingAndOtherResultsPassOn() {
		purchase("gem", Activity.RESULT_CANCELED);
		assertTrue(billing.isCancelled());
		assertFalse(billing.isPurchaseSuccess());
		assertFalse(billing.isWorking());
		// A cancelled purchase sets the flag and sends the engine nothing.
		assertTrue(Engine.calls().isEmpty());

		// A result with another request code goes to the engine as MTFPActivityResultEvent with
		// its code and result.
		activity.onActivityResult(1000, Activity.RESULT_OK, null);
		assertArrayEquals(new Object[] {1000, Activity.RESULT_OK},
				Engine.calls("notifyEvent MTFPActivityResultEvent").get(0).args);
	}

	@Test
	public void unpaidPurchaseFailsWithoutCancel() {
		IabHelper.addProduct("gem", "inapp", "Gems", "100 gems", "120");
		// The product exists but the store does not let the purchase through, so it fails without
		// counting as cancelled.
		purchase("gem", Activity.RESULT_OK);
		assertFalse(billing.isCancelled());
		assertFalse(billing.isPurchaseSuccess());
		assertTrue(Engine.calls().isEmpty());
	}

	@Test
	public void purchaseLetThroughIsConsumedSavedAndSent() {
		IabHelper.addProduct("gem", "inapp", "Gems", "100 gems", "120");
		IabHelper.letPurchaseThrough("gem");
		purchase("gem", Activity.RESULT_OK);
		Object[] args = Engine.calls("onPurchased").get(0).args;
		assertEquals("gem", args[2]);
		// The receipt is saved with args[0] as key and args[1] as value.
		assertEquals(args[1], receipts().getString((String) args[0], null));
		assertTrue(billing.isPurchaseSuccess());
		assertFalse(billing.isWorking());
	}

	@Test
	public void incompleteInappPurchasesAreConsumedAndFinished() {
		IabHelper.addProduct("gem", "inapp", "Gems", "100 gems", "120");
		IabHelper.addProduct("pass", "subs", "Pass", "a month", "480");
		Purchase owned = IabHelper.addOwnedPurchase("gem");
		IabHelper.addOwnedPurchase("pass");
		IabHelper.addOwnedPurchase("gone");
		assertTrue(billing.startGetIncomplete());
		idle();
		// Only the owned in-app product counts; the subscription and the purchase of an unknown
		// product are left out.
		assertEquals(1, billing.getCurrentPurchaseCount());
		assertTrue(billing.startConsume());
		idle();
		assertArrayEquals(new Object[] {owned.getReceipt(), owned.getSignature(), "gem"},
				Engine.calls("onPurchased").get(0).args);
		assertTrue(billing.isAllConsumed());
		assertFalse(billing.isWorking());
		billing.finished(owned.getReceipt());
		// finished removes the saved receipt.
		assertFalse(receipts().contains(owned.getReceipt()));
	}

	@Test
	public void startsRefusedBeforeSetupAndWhileBusy() {
		MTFPInAppBilling fresh = new MTFPInAppBilling(activity);
		fresh.initialize("key");
		// Before setup completes, starts are refused and validateAddons sends nothing.
		assertFalse(fresh.startPurchase("gem"));
		assertFalse(fresh.startGetIncomplete());
		fresh.validateAddons();
		idle();

		IabHelper.addOwnedPurchase("gem");
		// Without idling this query is still running, so every further start is refused.
		assertTrue(fresh.startGetIncomplete());
		assertFalse(fresh.startPurchase("gem"));
		assertFalse(fresh.startGetIncomplete());
		fresh.validateAddons();
		assertFalse(fresh.startConsume());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(Engine.calls().isEmpty());
	}
}
