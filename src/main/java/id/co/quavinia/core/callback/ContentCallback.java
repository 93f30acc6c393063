/*
 * Receives the result of a content load, either a list of items or an error code.
 */
package id.co.quavinia.core.callback;

import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.util.ErrorCode;

import java.util.List;

public interface ContentCallback {
	public void onListLoaded(List<JContentItem> items);
	public void onSingleLoaded(ErrorCode code);
}
