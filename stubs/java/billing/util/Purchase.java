package billing.util;

/**
 * Plain stand-in for the store's billing helper (not the store's code): one purchase, with its receipt
 * (the purchase data) and the signature over it.
 */
public class Purchase {

	private final String sku;
	private final String receipt;
	private final String signature;

	Purchase(String sku, String receipt, String signature) {
		this.sku = sku;
		this.receipt = receipt;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	public String getReceipt() {
		return receipt;
	}

	public String getSignature() {
		return signature;
	}
}
