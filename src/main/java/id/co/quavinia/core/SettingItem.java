/*
 * Holds one settings row as three public fields that callers read and change directly.
 */
package id.co.quavinia.core;

/**
 * One row of the widget settings list: a title, the current value shown under it, and whether the
 * row can be tapped.
 */
public class SettingItem {

	public String title;
	public String value;
	public boolean enabled;

	public SettingItem(String title, String value, boolean enabled) {
		this.title = title;
		this.value = value;
		this.enabled = enabled;
	}
}
