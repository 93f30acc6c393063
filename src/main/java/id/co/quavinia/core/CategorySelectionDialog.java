/*
 * Shows a dialog with the type-0 categories as a drag-sortable, checkable list, and on OK persists
 * the selection and the order. The constructor loads the rows in their saved order and records
 * each row's selected flag in checkedStates. Drops move a row in both lists together, so index i
 * in each always means the same row. OK requires at least three selected rows; it writes only the
 * flags that differ from the recorded ones, reinitialises the managers, syncs with the server when
 * a token exists, logs analytics, saves the order and then notifies the callback. Cancel only
 * dismisses the dialog.
 */
package id.co.quavinia.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;

import id.co.talmetec.event.payload.Property;
import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.adapter.SelectableAdapter;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.ui.component.JButton;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.sortablelistview.DragSortListView;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.SortableItem;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import technology.mainspring.babenews.R;

public class CategorySelectionDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final Activity activity;
    private final OnCategoriesChangedListener callback;
    private final Dialog dialog;
    private final SelectableAdapter adapter;
    /**
     * Rows in display order; dropListener reorders this list and saveSortOrder reads getPosition
     * from it in that order.
     */
    private final List<SortableItem> items;
    /**
     * Selected flags as they were at construction, kept index-aligned with items by dropListener
     * so OK can find rows whose selection differs.
     */
    private final List<Boolean> checkedStates;
    /**
     * Set by any drop that actually moves a row and never cleared, so it stays true for the life
     * of the dialog once set.
     */
    private boolean orderChanged;
    /**
     * Counts resubmits after a failed reply; it starts at 0 in the constructor and is shared by
     * every submit from this dialog.
     */
    private int retryCount;
    /**
     * Preference store that supplies the token check, the user id and the saved category order.
     */
    private final AppSettings userSession;

    /**
     * Dispatches on view id; OK and Cancel are tested separately, so each click runs at most one
     * branch.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.popUpButtonOK) {
            // Counts the selected rows; the rule below needs at least three.
            int selectedCount = 0;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isSelected() == true) {
                    selectedCount++;
                }
            }
            // With two or fewer rows selected, a toast is shown and the dialog stays open.
            if (selectedCount > 2) {
                boolean changed = false;

                // collect selection changes
                for (int i = 0; i < items.size(); i++) {
                    // Writes only rows whose flag differs from the recorded one; for example,
                    // recorded true and now false calls setCategorySelected(item, false) and marks
                    // the dialog as changed.
                    if (items.get(i).isSelected() != checkedStates.get(i)) {
                        Managers.getSettingsManager().setCategorySelected(items.get(i).getItem(), items.get(i).isSelected());
                        changed = true;
                    }
                }

                // update and submit if needed
                if (changed) {
                    // Runs after every flag is written, before the submit and the tracking code
                    // read visible category ids from the settings manager.
                    Managers.reinit(activity);
                    // Without a token the new selection stays local and no request is sent.
                    if (userSession.hasToken()) {
                        submitCategories();
                    }
                    // Event building sits in its own try, so a failure here is logged and the
                    // order is still saved and the callback still runs.
                    try {
                        Map<String, String> props = new HashMap<String, String>();

                        // A one-slot array reused on each pass: every visible id becomes its own
                        // one-property object string, so three visible ids give three strings,
                        // which toArrayJson joins under the item key.
                        final Property[] records = new Property[1];
                        final List<String> recordStrings = new ArrayList<>();
                        Property prop;
                        for (int i = 0; i < Managers.getSettingsManager().getVisibleCategoryIds().size(); i++) {
                            prop = new Property("id", String.valueOf(Managers.getSettingsManager().getVisibleCategoryIds().get(i)));
                            records[0] = prop;
                            recordStrings.add(Property.toObjectJson(records));
                        }

                        props.put("item", Property.toArrayJson(recordStrings.toArray(new String[recordStrings.size()])));
                        props.put("type", "category");
                        props.put("loc", "");
                        props.put("pos", "");
                        props.put("data", "[]");

                        TrackerHub.logEvent2(activity, TrackerHub.AnalyticsEvent.KConf, 0D, props);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // save order
                saveSortOrder();

                // trigger callback
                boolean reAlterSubHeader = changed || orderChanged;
                // Reached on every valid OK, even when nothing changed; the flag passed to the
                // callback is true if either the selection or the order changed.
                TrackerHub.logFlurryEvent("Category Save Edited");
                TrackerHub.logGaEventWithLabel(activity, TrackerHub.GaAction.KGaCategoryAct, "Save Edited Category", "");
                TrackerHub.logFbEvent(activity, "Category Save Edited");
                // The callback runs before dismiss, while the dialog is still showing.
                callback.onSaved(this, reAlterSubHeader);
                dialog.dismiss();
            } else {
                PopupHelper.showToast(activity, activity.getString(R.string.babe_category_3_minimum));
            }
        }
        // Cancel writes neither the selection nor the order.
        if (v.getId() == R.id.popUpButtonCancel) {
            dialog.dismiss();
        }
    }

    /**
     * Posts the user id and the visible category ids as CSV through BabeRequestFactory. A null or
     * non-200 reply calls this method again until retryCount reaches 3; for example, four failed
     * replies in a row give three resubmits and then stop. onFailure is empty, so only onComplete
     * drives the retries.
     */
    private void submitCategories() {
        HttpRequest request = new HttpRequest(1, new HttpManagerObserver() {
            @Override
            public void onProgress(HttpRequest httpRequest, int i, double v) {
            }

            @Override
            public void onComplete(HttpRequest httpRequest, int i, Response2 response) {
                // retry up to three times on a failed response
                if (response == null || response.getStatusCode() != 200) {
                    // Because retryCount is never reset, the three-resubmit limit covers every
                    // submit from this dialog instance.
                    if (retryCount < 3) {
                        retryCount++;
                        submitCategories();
                    }
                }
            }

            @Override
            public void onFailure(HttpRequest httpRequest, int i) {
            }
        });

        Map<String, String> params = new HashMap<>();
        // The empty-string concatenation turns the id into text for the parameter map.
        params.put("user_id", "" + userSession.getUserId());
        params.put("categories", Managers.getSettingsManager().getVisibleCategoryIdsCsv());
        BabeRequestFactory requestFactory = BabeRequestFactory.getInstance();
        requestFactory.sendRequestDefault(request, 0, requestFactory.saveVisibleCategories(activity, params));
    }

    /**
     * Stores each row's getPosition in the current display order. loadItems later reads entry k as
     * an index into the unsorted type-0 list for row k; for example, rows shown as original 2, 0,
     * 1 save [2, 0, 1].
     */
    private void saveSortOrder() {
        // collect current order
        int[] itemIndexes = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            itemIndexes[i] = items.get(i).getPosition();
        }
        // Logging only; it does not affect what is saved.
        for(int itemIndex : itemIndexes){
            AppLogger.log("sorting", "sort index save:"+itemIndex);
        }

        // save order
        userSession.setCategoryOrder(itemIndexes);
    }

    /**
     * Moves the dragged row in items and checkedStates together so the recorded flags stay aligned
     * with the rows; for example, from 0 to 2 on [A, B, C] removes A to give [B, C] and then
     * inserts it at 2 to give [B, C, A].
     */
    private final DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Equal indexes mean the row was dropped where it started, so neither the
                    // lists nor orderChanged change.
                    if (from != to) {
                        SortableItem item = items.get(from);

                        // update items
                        items.remove(from);
                        items.add(to, item);

                        // update checks
                        Boolean checkedState = checkedStates.get(from);
                        checkedStates.remove(from);
                        checkedStates.add(to, checkedState);

                        // refresh list
                        adapter.notifyDataSetChanged();

                        // trigger update mode
                        orderChanged = true;
                    }
                }
            };

    /**
     * Deletes the row from items only and refreshes the list; createFloatViewManager turns removal
     * off for this list.
     */
    private final DragSortListView.RemoveListener removeListener =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    // update items
                    items.remove(which);

                    // refresh list
                    adapter.notifyDataSetChanged();
                }
            };

    /**
     * A tap on a row toggles it through the adapter; the OK handler later reads isSelected from
     * items.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        adapter.toggleItem(pos);
    }

    /**
     * Order matters: userSession must be set before loadItems reads the saved order, and items
     * must exist before loadCheckedStates and the adapter. The content view must be set before
     * setupList and the findViewById calls look up views.
     */
    public CategorySelectionDialog(OnCategoriesChangedListener callback, Activity context, String subHeader) {
        this.activity = context;
        this.callback = callback;

        userSession = Managers.getPrefManager();

        items = loadItems();
        checkedStates = loadCheckedStates();

        retryCount = 0;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_category_selection);

        // Full width and content height, set after setContentView so the window holds the layout.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        JTextView txtTitle = (JTextView) dialog.findViewById(R.id.txtDialogTitle);
        DragSortListView list = setupList();
        adapter = new SelectableAdapter(context, R.layout.list_category_selection, items);
        list.setAdapter(adapter);
        JButton btnOK = (JButton) dialog.findViewById(R.id.popUpButtonOK);
        JButton btnCancel = (JButton) dialog.findViewById(R.id.popUpButtonCancel);

        txtTitle.setText(subHeader);

        txtTitle.applyTextScale();
        btnOK.toUpperCaseText();
        btnCancel.toUpperCaseText();

        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    /**
     * Records each row's selected flag in display order, matching items index for index.
     */
    private List<Boolean> loadCheckedStates() {
        List<Boolean> checkedStates = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            checkedStates.add(items.get(i).isSelected());
        }
        return checkedStates;
    }

    /**
     * One controller acts as both the float view manager and the touch listener, so touches on the
     * grabber start drags, while row taps go to onItemClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private DragSortListView setupList() {
        DragSortListView list = (DragSortListView) dialog.findViewById(R.id.custom_list);
        id.co.quavinia.ui.component.sortablelistview.DragSortController floatViewManager = createFloatViewManager(list);

        list.setDropListener(dropListener);
        list.setRemoveListener(removeListener);
        list.setFloatViewManager(floatViewManager);
        list.setOnTouchListener(floatViewManager);
        list.setDragEnabled(true);
        list.setOnItemClickListener(this);
        return list;
    }

    /**
     * Drags start from the R.id.grabber handle; sorting is on and removal is off, so
     * removeListener is not triggered by this controller.
     */
    private id.co.quavinia.ui.component.sortablelistview.DragSortController createFloatViewManager(DragSortListView list) {
        id.co.quavinia.ui.component.sortablelistview.DragSortController floatViewManager = new id.co.quavinia.ui.component.sortablelistview.DragSortController(list);
        floatViewManager.setDragHandleId(R.id.grabber);
        floatViewManager.setRemoveEnabled(false);
        floatViewManager.setSortEnabled(true);
        floatViewManager.setDragInitMode(0);
        return floatViewManager;
    }

    /**
     * Builds SortableItems from the type-0 categories, numbered 0, 1, 2 in settings order, then
     * rebuilds the list so slot k takes clonedItems[sortOrder[k]] while k is inside the saved
     * array, and clonedItems[k] after it. For example, four items with a saved order of [2, 0, 1]
     * give items 2, 0, 1, 3. If a saved index is out of range, the exception clears the saved
     * order and the unsorted list is returned.
     */
    private List<SortableItem> loadItems() {
        ArrayList<Category> allItems = (ArrayList<Category>) Managers.getSettingsManager().getCategories();
        List<SortableItem> clonedItems = new ArrayList<>();
        int minIndex = 0;
        for (int i = 0; i < allItems.size(); i++) {
            // only categories of type 0 are listed
            if (allItems.get(i).getType() == 0) {
                clonedItems.add(new SortableItem(minIndex, allItems.get(i), allItems.get(i).isSelected()));
                minIndex += 1;
            }
        }

        // sort items
        int[] sortOrder = userSession.getCategoryOrder();
        // With no saved order, rows keep settings order.
        if (sortOrder == null) {
            return clonedItems;
        }

        try {
            List<SortableItem> sortedItems = new ArrayList<>();
            AppLogger.log("sorting", "sort index clone count: " + clonedItems.size());
            for (int index = 0; index < clonedItems.size(); index++) {
                AppLogger.log("sorting", "sort index order index count: " + sortOrder.length);
                if (index < sortOrder.length) {
                    AppLogger.log("sorting", "sort index adding existing: " + sortOrder[index]);
                    sortedItems.add(clonedItems.get(sortOrder[index]));
                } else {
                    AppLogger.log("sorting", "sort index adding new: " + index);
                    sortedItems.add(clonedItems.get(index));
                }
            }
            // The unsorted list is emptied once sortedItems holds the reordered rows.
            clonedItems.clear();
            return sortedItems;
        } catch (Exception e) {
            userSession.clearCategoryOrder();
            return clonedItems;
        }
    }

    /**
     * Controls whether a tap outside the dialog closes it, then shows the dialog.
     */
    public void show(boolean outsideCancelable) {
        dialog.setCanceledOnTouchOutside(outsideCancelable);
        dialog.show();
    }

    /**
     * Receives the dialog after a valid OK; isChanged is true when the selection or the order
     * changed.
     */
    public interface OnCategoriesChangedListener {

        public void onSaved(CategorySelectionDialog dialog, boolean isChanged);

    }

}
