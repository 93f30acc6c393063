/*
 * Holds the display data of one category, filled by Gson from the JSON keys named in each field's
 * annotation or set at once by the full constructor. The getters only read the fields, except that
 * the header colour falls back to a fixed default.
 */
package id.co.quavinia.core;

import com.google.gson.annotations.SerializedName;

public class CategoryInfo {
	
	@SerializedName("cat")
	private int cat;
	
	@SerializedName("title")
	private String title;
	
	@SerializedName("iconUrl")
	private String iconUrl;
	
	@SerializedName("eventUrl")
	private String eventUrl;
	
	@SerializedName("headerColor")
	private String headerColor;
	
	public CategoryInfo() {
		
	}

	public CategoryInfo(int cat, String title, String iconUrl, String eventUrl,
			String headerColor) {
		super();
		this.cat = cat;
		this.title = title;
		this.iconUrl = iconUrl;
		this.eventUrl = eventUrl;
		this.headerColor = headerColor;
	}
	
	/**
	 * @return the cat
	 */
	public int getCat() {
		return cat;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the iconUrl
	 */
	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * @return the eventUrl
	 */
	public String getEventUrl() {
		return eventUrl;
	}

	/**
	 * @return the headerColor, or "#212121" when none is set
	 */
	public String getHeaderColor() {
		// A null and an empty string both count as unset, so a JSON value of "" still yields the
		// default colour.
		if((headerColor == null) || headerColor.equals("")) {
			return "#212121";
		}
		else {
			return headerColor;
		}
	}
	
	
}
