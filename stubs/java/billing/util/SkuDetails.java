package billing.util;

/**
 * Plain stand-in for the store's billing helper (not the store's code): the store's details of one product.
 */
public class SkuDetails {

	private final String type;
	private final String title;
	private final String description;
	private final String price;

	SkuDetails(String type, String title, String description, String price) {
		this.type = type;
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}
}
