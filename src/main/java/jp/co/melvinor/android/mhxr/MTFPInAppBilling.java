/*
 * Wraps an IabHelper to connect to the billing service, read product details, run a purchase, find
 * owned items and consume them, and passes results to native code through onProductList and
 * onPurchased. initialize must run first: it builds the helper, the query and consume listeners
 * and the product-id list, then calls resume, whose setup callback sets serviceConnected. Each
 * start method refuses to run while working is set or the service is not connected. Purchases
 * gathered by a purchase or an inventory query collect in purchases. startConsume consumes each
 * one, and each success saves the receipt in SharedPreferences, drops it from the list and calls
 * onPurchased.
 */
package jp.co.melvinor.android.mhxr;

import billing.util.IabHelper;
import billing.util.IabResult;
import billing.util.Inventory;
import billing.util.OnConsumeFinishedListener;
import billing.util.OnIabPurchaseFinishedListener;
import billing.util.OnIabSetupFinishedListener;
import billing.util.OnQueryInventoryFinishedListener;
import billing.util.Purchase;
import billing.util.SkuDetails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MTFPInAppBilling{

	static final String TAG = "MTFPInAppBilling";
	
	/* native method */
	private native void onProductList(String[] result);
	/**
	 * Called once for each successfully consumed purchase, with its receipt, signature and SKU.
	 */
	final native void onPurchased(String receiptId, String signature, String productId);
	
	static final int CODE_BASE = 100;
	static final int CODE_PURCHASE_FAILED = CODE_BASE+1;
	/* 消費 */
	static final int CODE_CONSUME_FAILED = CODE_BASE+1;
	/* UNKOWN */
	static final int CODE_UNKNOWN = CODE_BASE+2;
	
	
	
	protected Context context = null;
	
	/**
	 * Null until initialize or clearProductIds creates it, so addProductId throws
	 * NullPointerException before either has run.
	 */
	protected ArrayList<String> productIds = null;
	/**
	 * Holds four strings per product (id, title, description, price), starting at index i*4 for
	 * the product at index i of productIds.
	 */
	protected String[] productInfo = null;
	
	protected IabHelper helper = null;
	
	protected OnQueryInventoryFinishedListener queryListener = null;
	protected OnConsumeFinishedListener consumeListener = null;
	/**
	 * Null until startGetIncomplete or startPurchase gives it a new empty list, and
	 * getCurrentPurchaseCount and isAllConsumed treat null as empty.
	 */
	protected ArrayList<Purchase> purchases = null;
	
	/**
	 * Set true only by the setup callback in resume, and set false by suspend.
	 */
	protected boolean serviceConnected = false;
	/**
	 * Guards against starting a second asynchronous operation; it is cleared by endWorking or
	 * directly in validateAddons.
	 */
	protected boolean working = false;

	/**
	 * isPurchaseSuccess needs both purchased and consumed, so a purchase counts only after every
	 * pending item has been consumed.
	 */
	protected boolean purchased = false;
	protected boolean cancelled = false;
	
	protected boolean consumed = false;
	
	public MTFPInAppBilling(Context context){
		log("created");
		
		this.context = context;
		// Each new instance replaces the static reference, so mInstance points at the last one
		// built.
		mInstance = this;
	}
	
	/**
	 * 追加コンテンツの状態設定
	 * @param inventory 現在ロードされている追加コンテンツの状態
	 */
	private void setAddon(Inventory inventory){
		
		// The array is sized for every id before any lookup, so a product with no details keeps
		// four null slots: with three ids and none for the second, indices 4 to 7 stay null.
		productInfo = new String[productIds.size()*4];
		
		log("_formatAddon");
		
		for(int i = 0 ; i < productIds.size() ; ++i){
			
			String productId = productIds.get(i);
			SkuDetails detail = inventory.getSkuDetails(productId);
			
			if(detail != null){
				
				// Using i*4 rather than a running index keeps each product at a fixed offset even
				// when an earlier product was skipped.
				int counter = i*4;

				log("===============================");
				log("productId:"+productId);
				productInfo[counter++] = productId;
				
				log("name:"+detail.getTitle());
				productInfo[counter++] = detail.getTitle();

				log("info:"+detail.getDescription());
				productInfo[counter++] = detail.getDescription();
				
				log("price:"+detail.getPrice());
				productInfo[counter++] = detail.getPrice();
				
				log("===============================");
			}
		}
	}
	
	/**
	 * Removes only the first entry whose SKU matches, and leaves the list unchanged when none
	 * matches.
	 */
	private void removePurchase(Purchase purchase){
		
		String name = purchase.getSku();
		
		for(int i = 0 ; i < purchases.size() ; ++i){
			
			Purchase p = purchases.get(i);
			
			if(p.getSku().equals(name)){
				purchases.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Activityのスレッドでこのクラスの関数を起動する
	 * @param runnable
	 */
	private void runOnUiThread(Runnable runnable){
		
		// The context must be an Activity, or this cast throws ClassCastException.
		Activity activity = (Activity)this.context;
		activity.runOnUiThread(runnable);
	}

	/**
	 * The receipt is the preference key and the signature its value, and commit writes
	 * synchronously; a null receipt saves nothing.
	 */
	private void savePurchaseReceipt(String signature, String receipt){
		
		/* save data on shared preference */
		if(receipt != null) {
			
			SharedPreferences preferences = this.context.getSharedPreferences(SHARED_PREF_KEY_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
	
			editor.putString(receipt,signature);
			
			editor.commit();
		}
	}
	
	private boolean isResultValid(int code, int resultCode){

		return true;
	}
	
	public static MTFPInAppBilling mInstance = null;
	
	public String mPublicKey = null;
	
	private static final String SHARED_PREF_KEY_NAME = "payment_receipts";

	/**
	 * Returns false without changing state when busy or disconnected; otherwise it claims the
	 * working flag for the caller.
	 */
	protected boolean beginWorking(){

		if(isWorking() || (!isServiceConnected())){
			log("beginWorking failed. iab helper is busy?");
			return false;
		}

		working = true;

		return true;
	}
	
	protected void endWorking(){

		log("end working.");
		working = false;
	}
	
	private void createQueryListener(){

		queryListener = new OnQueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				
				log("onQueryInventoryFinished result="+result.getResponse()+":"+result.getMessage());
				
				if(result.isFailure()){
					
					// Clearing working on failure lets later calls start, and purchases keeps the
					// empty list that startGetIncomplete set.
					MTFPInAppBilling.this.endWorking();
				}
				else{
					
					// Keeps only owned SKUs that have details of type "inapp"; owned SKUs of any
					// other type, or without details, are skipped.
					List<String> skus = inventory.getAllOwnedSkus();
					
					for(int i = 0 ; i < skus.size() ; ++i){
						
						/* アプリに含まれる商品なら */
						if(inventory.hasDetails(skus.get(i))){
							
							SkuDetails details = inventory.getSkuDetails(skus.get(i));
							
							log("onQueryInventoryFinished i="+i+" type="+details.getType());
							
							if(details.getType().equals("inapp")){
								
								Purchase purchase = inventory.getPurchase(skus.get(i));
								
								MTFPInAppBilling.this.purchases.add(purchase);
							}
						}
					}
					
					MTFPInAppBilling.this.endWorking();
				}
			}
			
		};
	}

	private void createConsumeListener(){
		
		consumeListener = new OnConsumeFinishedListener(){

			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				
				MTFPInAppBilling.log("onConsumeFinished");
				
				// Order on success: save the receipt, remove the purchase from the list, then
				// notify native code.
				if(result.isSuccess()){

					String receiptId = purchase.getReceipt();
					String signature = purchase.getSignature();
					
					MTFPInAppBilling.log("productId="+purchase.getSku());
					MTFPInAppBilling.log("receipt="+receiptId);
					MTFPInAppBilling.log("signature="+signature);
					
					MTFPInAppBilling.this.savePurchaseReceipt(signature, receiptId);
					
					/* purchasesから削除 */
					MTFPInAppBilling.this.removePurchase(purchase);
					
					/* 課金 */
					MTFPInAppBilling.this.onPurchased(receiptId, signature, purchase.getSku());
					
					// Only the callback that empties the list sets consumed and ends working. With
					// two purchases, the first success leaves one and the second leaves zero.
					if(MTFPInAppBilling.this.isAllConsumed()){
						MTFPInAppBilling.this.consumed = true;
						MTFPInAppBilling.this.endWorking();
					}
				}
				else{
					
					MTFPInAppBilling.log("onConsumeFinished.failed");
					
					// On failure the purchase stays in purchases, so isAllConsumed stays false.
					MTFPInAppBilling.this.isResultValid(CODE_CONSUME_FAILED, 0);
				}
			}
		};
	}
	
	private OnIabPurchaseFinishedListener createPurchaseListener(){

		return new OnIabPurchaseFinishedListener(){

			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase){
				
				if(result.isFailure()){
					
					/* purchase == null && usercancelled */

					MTFPInAppBilling.this.purchased = false;
					
					if((purchase == null) && (result != null)){
						// Cancellation is recorded only when no purchase was returned and the
						// response is -1005.
						if(result.getResponse() == -1005)
							MTFPInAppBilling.this.cancelled = true;
					}
					MTFPInAppBilling.log("Purchase Failed result:"+result.getMessage());
				}
				else{

					MTFPInAppBilling.log("Purchase Successed!");
					MTFPInAppBilling.this.purchased = true;
					MTFPInAppBilling.this.purchases.add(purchase);
				}
				
				// working must be cleared first, because startConsume goes through beginWorking,
				// which refuses while it is set.
				MTFPInAppBilling.this.endWorking();
				
				if(MTFPInAppBilling.this.getCurrentPurchaseCount() > 0)
					MTFPInAppBilling.this.startConsume();
			}
		};
	}
	
	private void resetPurchases(){
		
		purchases = new ArrayList<Purchase>();
	}
	
	private void removeReceipt(String receiptId){
		/* save data on shared preference */
		if(receiptId != null) {
			
			SharedPreferences preferences = this.context.getSharedPreferences(SHARED_PREF_KEY_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
	
			editor.remove(receiptId);
			
			editor.commit();
		}
	}
	
	private void listReceipts(){
		
		SharedPreferences preferences = this.context.getSharedPreferences(SHARED_PREF_KEY_NAME, Context.MODE_PRIVATE);
		
		Map<String,?> receipts = preferences.getAll();
	}
	
	
	/**
	 * Duplicate ids are kept, and each one fills its own four slots in productInfo.
	 */
	public void addProductId(String productId){
		
		log("product_id:"+productId);
		productIds.add(productId);
	}
	
	public void clearProductIds(){

		log("clear product ids");
		productIds = new ArrayList<String>();
	}
	
	/**
	 * 保存した領収データを削除する
	 * @param signature 削除する領収データのキー
	 */
	public void finished(String signature){
		
		log("finished!!! sign="+signature);
		removeReceipt(signature);
	}
	
	/**
	 * 
	 * @return Purchaseの数
	 */
	public int getCurrentPurchaseCount(){

		// Null counts as zero purchases.
		return ((purchases == null) ? 0 : purchases.size());
	}
	/**
	 * インスタンス初期化などを行う
	 * @param publicKey 
	 */
	public void initialize(String publicKey){
		
		// A second call returns here, keeping the helper and key from the first call.
		if(helper != null){
			log("iab helper is already initialized");
			return;
		}
		
		log("initialize iab helper");
		
		helper = new IabHelper(this.context, publicKey);
		
		this.createQueryListener();
		this.createConsumeListener();
		
		productIds = new ArrayList<String>();

		
		helper.enableDebugLogging(true, "MTFPInAppBilling_helper");
		
		// Setup is asynchronous, so isServiceConnected stays false until the setup callback
		// succeeds.
		resume();
	}

	public boolean isAllConsumed(){

		// Null counts as everything consumed.
		if(purchases == null)
			return true;
		
		return(purchases.size() == 0);
	}
	
	public boolean isCancelled(){
		return this.cancelled;
	}
	
	public boolean isPurchaseSuccess(){
		
		log("isPurchaseSuccess? consume:"+this.consumed+" payment:"+this.purchased);
		
		return ((this.consumed) && (this.purchased));
	}

	public boolean isServiceConnected(){
		
		return this.serviceConnected;
	}
	
	public boolean isWorking(){
		
		MTFPInAppBilling.log("is working? "+working);
		
		return this.working;
	}

	
	/**
	 * ActivityからonActivityResultがコールされる為、IabHelperへの橋渡し
	 * @param requestCode アクティビティのrequestCode
	 * @param resultCode アクティビティのresultCode
	 * @param data アクティビティのintent
	 * @return 
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data){
		
		log("activity result handle. request="+requestCode+" result="+resultCode);
		
		// Without a connection it returns false and does not pass the result to the helper;
		// startPurchase launches its flow with request code 10001.
		if(!isServiceConnected()){
			
			log("service not connected...");
			return false;
		}
		
		return helper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * IabHelperをresumeにする
	 */
	public void resume(){
		
		// Returns early when already connected, so calling it again does not start a second setup.
		if(isServiceConnected()){
			MTFPInAppBilling.log("already setuped");
			return;
		}
		
		helper.startSetup(new OnIabSetupFinishedListener(){

			@Override
			public void onIabSetupFinished(IabResult result) {
				
				MTFPInAppBilling.log("startSetupFinished");

				if(result.isSuccess()){
					
					MTFPInAppBilling.log("setup succeed.");
					
					MTFPInAppBilling.this.serviceConnected = true;
				}
				else{ 

					MTFPInAppBilling.log("setup failed.");
				}
			}
		});
	}
	
	/**
	 * 内部に領収書を保持している場合、それを消化する
	 * @return
	 */
	public boolean startConsume(){
		
		// Null means neither a purchase nor a query has reset the list yet.
		if(purchases == null){
			
			log("current purchase is nothing.");
			return false;
		}
		
		if(!beginWorking()){
			
			log("startConsume:iab is busy");
			return false;
		}

		consumed = false;

		for(int i = 0 ; i < purchases.size() ; ++i){
			
			// The final local gives each Runnable its own purchase, and each consume is posted to
			// the UI thread; the consume listener reports every result.
			final Purchase purchase = purchases.get(i);

			/* run */
			this.runOnUiThread(new Runnable(){
				
				public void run(){ 
						helper.consumeAsync(purchase, consumeListener);
				}
			});
		}
		
		return true;
	}

	/**
	 * 消化しきれていない領収書を取得する
	 * @return
	 */
	public boolean startGetIncomplete(){
		
		if(!beginWorking()){
			
			log("getIncomplete::iab is busy! skipped...");
			return false;
		}
		
		/* prepare */
		this.resetPurchases();
		
		/* run */
		this.runOnUiThread(new Runnable(){

			// The query runs on the UI thread, and queryListener fills purchases and clears
			// working.
			public void run(){

				helper.queryInventoryAsync(queryListener);
			}});
		
		return true;
	}

	/**
	 * 商品の購入を開始する
	 */
	public boolean startPurchase(String productId){
		
		// Same check as beginWorking, but working is set directly below together with resetting
		// the outcome flags.
		if(isWorking() || (!isServiceConnected())){
			
			log("startPurchase::iab is busy! skipped...");
			return false;
		}

		/* prepare */
		this.resetPurchases();
		working = true;
		this.purchased = false;
		this.consumed = false;
		this.cancelled = false;

		OnIabPurchaseFinishedListener listener = this.createPurchaseListener();
		
		// Each purchase gets a new random UUID as its payload.
		String payload = UUID.randomUUID().toString();

		/* run */
		helper.launchPurchaseFlow(
				 (Activity)this.context,
				 productId,
				 10001,
				 listener,
				 payload
				 );
		
		return true;
	}
	
	/* Activity Life Cycle */
	public void suspend(){
		
		log("service disconnect.");
		
		// Since serviceConnected becomes false, a later resume runs setup again on this same
		// helper.
		helper.dispose();
		this.serviceConnected = false;
	}
	

	public void validateAddons(){
		
		if(isWorking() || (!isServiceConnected())){
			
			log("validateAddons::iab is busy! skipped...");
			return;
		}
		
		log("start validate addons...");

		working = true;
		
		try{
		
			// This query is synchronous on the calling thread. Any exception skips onProductList
			// and only clears working.
			Inventory inventory = helper.queryInventory(true, productIds);
			
			/* 有効な追加コンテンツIDだけリストに設定する */
			this.setAddon(inventory);
	
			// Dividing by 4 gives the product count; 12 slots means 3 products.
			log("addon count all="+productInfo.length+" div="+productInfo.length / 4);
			
			this.onProductList(productInfo);
	
			working = false;

			log("validate addon: finished");
		}catch(Exception e){
			
			log("validateAddons::exception > "+e.getMessage());
			working = false;
		}
	}
		
	/* Debug Log */
    static void log(String msg){
    	
        // Always logs, with no debug switch.
        Log.d(TAG, msg);
    }


}
