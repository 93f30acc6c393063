/*
 * Shows a dialog with three category orders (custom, A to Z, Z to A) and applies the one chosen.
 * The constructor loads the type 0 categories in their saved order, builds the three labels and
 * wires a click handler on the list. Choosing custom passes control to the listener. Choosing
 * either alphabetical order uploads the visible category ids, sorts a copy of the list by title,
 * stores the resulting original positions as the new order and reinitialises the managers before
 * notifying the listener. Each choice is also logged to several trackers.
 */
package id.co.quavinia.core;

import android.app.Activity;
import android.app.Dialog;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.talmetec.event.payload.Property;
import id.co.quavinia.adapter.StringListAdapter;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.SortableItem;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import technology.mainspring.babenews.R;

public class CategorySortDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
	public interface SortListener {
		public void onSortChanged(CategorySortDialog sortDialog, boolean freshStart);
		public void onCustomSelected();
	}
	
	/**
	 * These values are list positions, so buildSortLabels must add its labels in this same order
	 * for the click switch to pick the right branch.
	 */
	private final int sortCustom = 0;
	private final int sortAsc = 1;
	private final int sortDesc = 2;
	
	/**
	 * Counts upload responses that were missing or had a status other than 200, stopping at 3.
	 */
	private int retryCount;
	
	private final Activity activity;
	private final List<SortableItem> sortItems;
	private final SortListener listener;
	private final AppSettings prefs;
	private final Dialog dialog;
	
	public CategorySortDialog(SortListener listener, Activity activity, String title) {
		this.activity = activity;
		this.listener = listener;
		this.prefs = Managers.getPrefManager();
		// prefs must be assigned before this call, because it reads the saved category order from
		// it.
		this.sortItems = loadSortedCategories();
		// Final so the anonymous click handler can read the label at the clicked position for its
		// tracking events.
		final List<String> labels = buildSortLabels();
		this.retryCount = 0;
		
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_sort_selection);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setDimAmount(0.7f);
		
		ListView vwList = (ListView) dialog.findViewById(R.id.lvItem);
		
		StringListAdapter adapter = new StringListAdapter(activity, R.layout.list_category_selection, labels);
		vwList.setAdapter(adapter);
		vwList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				TrackerHub.logFlurryEventPairs("Category Sort", new Pair<String, String>("", labels.get(position)));
				TrackerHub.logGaEventWithLabel(CategorySortDialog.this.activity, TrackerHub.GaAction.KGaCategoryAct, "Sort Category", labels.get(position));
				TrackerHub.logFbEvent(CategorySortDialog.this.activity, "Category Sort - " + labels.get(position));
				Map<String, String> ua = new HashMap<String, String>();
				ua.put("item", Property.toArrayJson((String[]) null));
				ua.put("type", "category");
				ua.put("loc", "");
				ua.put("pos", "");
				
				switch(position) {
				case sortCustom:
					ua.put("data", "[\"custom\"]");
					CategorySortDialog.this.listener.onCustomSelected();
					dialog.dismiss();
					break;
				case sortAsc:
					ua.put("data", "[\"asc\"]");
					// The upload is sent before applySort stores the new order, and both
					// alphabetical branches report a fresh start to the listener.
					uploadCategories();
					applySort(sortAsc);
					CategorySortDialog.this.listener.onSortChanged(CategorySortDialog.this, true);
					dialog.dismiss();
					break;
				case sortDesc:
					ua.put("data", "[\"desc\"]");
					uploadCategories();
					applySort(sortDesc);
					CategorySortDialog.this.listener.onSortChanged(CategorySortDialog.this, true);
					dialog.dismiss();					
					break;
				}
				
				// Runs for every click, but the data entry is set only when the position matched
				// one of the three cases.
				TrackerHub.logEvent2(CategorySortDialog.this.activity, TrackerHub.AnalyticsEvent.KSort, 0.0, ua);
			}
		});
		
		JTextView vwTitle = (JTextView) dialog.findViewById(R.id.txtDialogTitle);
		vwTitle.setText(title);
	}
	
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Sends the user id and the comma-separated visible category ids through the request factory.
	 * The observer ignores progress and failure and only counts completions without a 200 status.
	 */
	private void uploadCategories() {
		HttpRequest request = new HttpRequest(1, new HttpManagerObserver() {
			
			@Override
			public void onProgress(HttpRequest request, int statusCode,
					double progress) {
			}
			
			@Override
			public void onFailure(HttpRequest request, int statusCode) {
			}
			
			@Override
			public void onComplete(HttpRequest request, int statusCode,
					Response2 response) {
				// counts failed uploads, up to 3
				if((response == null || response.getStatusCode() != 200) && retryCount < 3) {
					retryCount++;
				}
			}
		});
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", "" + prefs.getUserId());
		params.put("categories", Managers.getSettingsManager().getVisibleCategoryIdsCsv());
		BabeRequestFactory req = BabeRequestFactory.getInstance();
		req.sendRequestDefault(request, 0, req.saveVisibleCategories(activity, params));
	}
	
	/**
	 * Sorts a copy of sortItems by title and saves each item's original index in the new order, so
	 * each slot of the saved array holds a position in the unsorted type 0 list. Example: titles
	 * C, A, B at positions 0, 1, 2 sorted ascending save [1, 2, 0].
	 */
	private void applySort(int sort) {
		List<SortableItem> tempSortItems = new ArrayList<SortableItem>();
		int[] savedSort = new int[sortItems.size()]; 
		tempSortItems.addAll(sortItems);
		if(sort == sortAsc) {
			// Compares every pair (i, j) and swaps when item i sorts before item j, which leaves
			// the list ascending once the outer loop ends; the descending branch flips the test.
			// Titles are compared case-sensitively with String.compareTo.
			for(int i = 0; i < tempSortItems.size(); i++) {
				for(int j = 0; j < tempSortItems.size(); j++) {
					int compare = tempSortItems.get(i).getItem().getTitle().compareTo(tempSortItems.get(j).getItem().getTitle());
					if(compare < 0) {
						SortableItem temp = tempSortItems.get(i);
						tempSortItems.set(i, tempSortItems.get(j));
						tempSortItems.set(j, temp);
					}
				}
			}
		}
		else if (sort == sortDesc) {
			for(int i = 0; i < tempSortItems.size(); i++) {
				for(int j = 0; j < tempSortItems.size(); j++) {
					int compare = tempSortItems.get(i).getItem().getTitle().compareTo(tempSortItems.get(j).getItem().getTitle());
					if(compare > 0) {
						SortableItem temp = tempSortItems.get(i);
						tempSortItems.set(i, tempSortItems.get(j));
						tempSortItems.set(j, temp);
					}
				}
			}
		}
		
		for(int i = 0; i < tempSortItems.size(); i++) {
			savedSort[i] = tempSortItems.get(i).getPosition(); 
			AppLogger.log("sorting", "sort index save:" + savedSort[i]);
		}
		
		prefs.setCategoryOrder(savedSort);
		// Called only after setCategoryOrder has stored the new order.
		Managers.reinit(activity);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}
	
	private List<String> buildSortLabels() {
		List<String> labels = new ArrayList<String>();
		labels.add(activity.getResources().getString(R.string.sort_custom));
		labels.add(activity.getResources().getString(R.string.sort_az));
		labels.add(activity.getResources().getString(R.string.sort_za));
		return labels;
	}
	
	/**
	 * Builds the sortable list of the categories of type 0, ordered by the order
	 * saved in the preferences; a saved order that no longer fits is cleared
	 * @return sorted category list
	 */
	private List<SortableItem> loadSortedCategories() {
		// The cast needs getCategories to return an ArrayList. Only type 0 categories are kept,
		// numbered 0, 1, 2 in list order, and that number is the position a saved order refers to.
		ArrayList<Category> categories = (ArrayList<Category>) Managers.getSettingsManager().getCategories(); 
		List<SortableItem> cloneCategories = new ArrayList<SortableItem>();
		int total = 0;
		for(int i = 0; i < categories.size(); i++) {
			if(categories.get(i).getType() == 0) {
				boolean selected = categories.get(i).isSelected();
				cloneCategories.add(new SortableItem(total, categories.get(i), selected));
				total++;
			}
		}
				
		// browse through saved sort
		int[] sort = prefs.getCategoryOrder();
		if(sort == null) {
			return cloneCategories;
		}
		else {
			try {
				// rearrange user saved category sort 
				// by browsing through the index saved in user preference
				// iterate the array and select the category corresponding to the index from the current category list
				List<SortableItem> sortedArr = new ArrayList<SortableItem>();
				
				AppLogger.log("sorting", "sort index clone count: " + cloneCategories.size());
				
				for(int i = 0; i < cloneCategories.size(); i++) {
					AppLogger.log("sorting", "sort index order index count: " + sort.length);
					
					// Categories beyond the saved array's length are appended in natural order.
					// Example: saved [2, 0, 1] with four categories gives items 2, 0, 1, 3.
					if(i >= sort.length) {
						AppLogger.log("sorting", "sort index adding new: " + i);
						sortedArr.add(cloneCategories.get(i));
					}
					else {
						AppLogger.log("sorting", "sort index adding existing: " + sort[i]);
						sortedArr.add(cloneCategories.get(sort[i]));
					}
				}	
				
				cloneCategories.clear();
				return sortedArr;
			}
			catch(Exception ex) {
				// A saved index outside the current list throws, so the saved order is discarded
				// and the natural order is returned below.
				prefs.clearCategoryOrder();
			}		
		}	
		
		return cloneCategories;
	}
	
	/**
	 * cancellable only controls whether touching outside the dialog dismisses it.
	 */
	public void showDialog(boolean cancellable) {
		dialog.setCanceledOnTouchOutside(cancellable);
		dialog.show();
	}
}
