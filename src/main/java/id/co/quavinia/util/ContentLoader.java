/*
 * Fetches pages of content items from the server, by publisher id or by tag query, and hands each
 * parsed page to one caller's ContentCallback. One shared instance keeps the query, id mode,
 * content id and paging cursor between calls. Call setQueryForId or setQuery before loadContent,
 * and loadContent before loadNextPage, so that the cursor comes from the last response. Each load
 * replaces the current callback wrapper, responses for an older wrapper are dropped, and each
 * wrapper delivers at most one result.
 */
package id.co.quavinia.util;

import android.content.Context;

import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.a.util.ResultCode;
import id.co.quavinia.core.ContentManager2.ContentCallback;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.core.model.content.JContentItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentLoader {
	
	/**
	 * Created on the first getInstance call; the Context passed to any later call is ignored.
	 */
	private static ContentLoader instance = null;
	/**
	 * The application context is kept, so the long-lived instance does not hold on to an Activity.
	 */
	private static Context appContext;
	/**
	 * Wrapper of the latest load; observers compare their captured wrapper against it to tell
	 * whether their request is still current.
	 */
	private CallbackWrapper callback;
	/**
	 * cursor is the paging position from the 'pos' field of the last parsed response; null means
	 * the first page.
	 */
	private String query, cursor;
	/**
	 * idMode 1 searches by publisher using contentId; any other value searches by tag using query.
	 */
	private int idMode, contentId;
	
	public static ContentLoader getInstance(Context context) {
		if (instance == null)
			instance = new ContentLoader(context);
		return instance;
	}
	
	private ContentLoader(Context context) {
		appContext = context.getApplicationContext();
	}
	
	public void loadContent(ContentCallback listener, String fetchMode, int tabId) {
		callback = new CallbackWrapper(listener);
		// Captured so the anonymous observer can detect that a later load replaced callback, and
		// then ignore its own stale response.
		final CallbackWrapper wrapper = callback;
		// Cleared so a cursor from an earlier query never carries into this first page.
		cursor = null;
		
		HttpRequest request = new HttpRequest(1, new HttpManagerObserver() {
			@Override
			public void onProgress(HttpRequest request, int id, double percent) {}
			
			@Override
			public void onFailure(HttpRequest request, int id) {
				if (wrapper == callback)
					wrapper.notifyResult(ErrorCode.EErrBadResponse, null);
			}
			
			@Override
			public void onComplete(HttpRequest request, int id, Response2 response) {
				if (wrapper == callback)
					handleResponse(response);
			}
		});
		
		final BabeRequestFactory factory = BabeRequestFactory.getInstance();
        final ResultCode resultCode;
		// Publisher mode sends the numeric contentId as encoded text, e.g. 42 becomes "42"; query
		// is not used on this branch.
		if (idMode == 1) {
			String encUsername = urlEncode(String.valueOf(contentId));
			final boolean RESET = true;
			resultCode = factory.sendRequestDefault(request, 0,
					factory.searchByPublisher(appContext, fetchMode, encUsername, RESET, null, AppUtils.isTablet()));
		} else {
			String encQuery = urlEncode(query);
        	final boolean RESET = true;
            resultCode = factory.sendRequestDefault(request, 0,
					factory.searchByTag(appContext, fetchMode, encQuery, RESET, tabId, null, AppUtils.isTablet()));
		}
        // A send that fails at once is reported through the same one-shot wrapper.
        if (resultCode != ResultCode.KErrNone)
            callback.notifyResult(ErrorCode.EErrBadResponse, null);
	}
	
	/**
	 * Works like loadContent, but with reset off and the cursor kept from the previous response
	 * rather than cleared.
	 */
	public void loadNextPage(ContentCallback listener, String fetchMode, int tabId) {
		callback = new CallbackWrapper(listener);
		final CallbackWrapper wrapper = callback;
		
		HttpRequest request = new HttpRequest(1, new HttpManagerObserver() {
			@Override
			public void onProgress(HttpRequest request, int id, double percent) {}
			
			@Override
			public void onFailure(HttpRequest request, int id) {
				if (wrapper == callback)
					wrapper.notifyResult(ErrorCode.EErrBadResponse, null);
			}
			
			@Override
			public void onComplete(HttpRequest request, int id, Response2 response) {
				if (wrapper == callback)
					handleResponse(response);
			}
		});
		
		final BabeRequestFactory factory = BabeRequestFactory.getInstance();
        final ResultCode resultCode;
		if (idMode == 1) {
			String encUsername = urlEncode(String.valueOf(contentId));
			final boolean RESET = false;
            resultCode = factory.sendRequestDefault(request, 0,
					factory.searchByPublisher(appContext, fetchMode, encUsername, RESET, cursor, AppUtils.isTablet()));
		} else {
			String encQuery = urlEncode(query);
        	final boolean RESET = false;
            resultCode = factory.sendRequestDefault(request, 0,
					factory.searchByTag(appContext, fetchMode, encQuery, RESET, tabId, cursor, AppUtils.isTablet()));
		}
        if (resultCode != ResultCode.KErrNone) {
            callback.notifyResult(ErrorCode.EErrBadResponse, null);
        }
	}
	
	/**
	 * Any null response or status other than 200 yields EErrBadResponse and no items.
	 */
	private void handleResponse(Response2 response) {
		if (response == null) {
			callback.notifyResult(ErrorCode.EErrBadResponse, null);
			return;
		}
        
        if (response.getStatusCode() != 200) {
        	callback.notifyResult(ErrorCode.EErrBadResponse, null);
        	return;
        }
        
        try {
			String result = new String(response.getBody());
            JSONObject json = new JSONObject(result);
            // A missing or blank 'pos' leaves the old cursor in place.
            if (json.has("pos") && !json.getString("pos").trim().equals("")) {
                cursor = json.getString("pos");
            }

            List<JContentItem> items = new ArrayList<JContentItem>();
            if (json.has("items")) {
                JSONArray arr = json.getJSONArray("items");
                for (int i = 0; i < arr.length(); i++) {
                    // Items that fromJson turns into null are skipped; a response without 'items'
                    // gives an empty list, not null.
                    JContentItem item = JContentItem.fromJson(arr.getJSONObject(i));
                    if (item != null)
                        items.add(item);
                }
            }
            callback.notifyResult(ErrorCode.EErrNone, items);
		} catch (Exception e) {
			callback.notifyResult(ErrorCode.EErrBadResponse, null);
		} catch (OutOfMemoryError e) {
			callback.notifyResult(ErrorCode.EErrOutOfMemory, null);
		}
	}
	
	/**
	 * An id of -1 selects tag mode and any other id selects publisher mode; a null query becomes
	 * empty, and the query is trimmed.
	 */
	public void setQueryForId(String query, int id) {
		if (query == null)
			query = "";
		if (id == -1)
			idMode = 0;
		else
			idMode = 1;
		this.query = query.trim();
		this.contentId = id;
	}
	
	/**
	 * Unlike setQueryForId, this always selects publisher mode, even when id is -1.
	 */
	public void setQuery(String query, int id) {
		if (query == null)
			query = "";
		idMode = 1;
		this.query = query.trim();
		this.contentId = id;
	}
	
	/**
	 * Encodes as UTF-8 and changes the '+' that URLEncoder writes for spaces into %20, e.g. "a b"
	 * becomes "a%20b"; a null value throws NullPointerException inside encode and gives "".
	 */
	private String urlEncode(String value) {
		String encValue = "";
		
		try {
        	encValue = URLEncoder.encode(value, "UTF-8");
        	encValue = encValue.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
        	encValue = value;
        } catch (NullPointerException e) {
        	encValue = "";
        }
		
		return encValue;
	}

	/**
	 * Joins contentId and query with ';', e.g. id -1 and query "news" give "-1;news"; before any
	 * query is set it returns "".
	 */
	public String getCacheKey() {
		return query != null ? contentId + ";" + query :	"";
	}
	
	/**
	 * Makes sure one listener is notified at most once: notifyResult clears the listener after the
	 * first call.
	 */
	private static class CallbackWrapper {
		private ContentCallback listener;
		
		public CallbackWrapper(ContentCallback listener) {
			this.listener = listener;
		}
		
		public void notifyResult(ErrorCode error, List<JContentItem> docs) {
			if (listener != null) {
				listener.onResult(error, docs);
				listener = null;
			}
		}
	}
}
