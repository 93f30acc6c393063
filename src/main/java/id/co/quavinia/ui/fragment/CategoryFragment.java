/*
 * Category screen that splits the type 0 categories into two grids: the ones the user has
 * selected, in the saved order, and the rest. refreshGrids fills both grids from loadSortedItems,
 * which reads the settings and the saved order. The grids are rebuilt when the view is created, on
 * a configuration change, and whenever either category dialog reports a change. Tapping a selected
 * category makes it the current category and opens its article list. A grid action opens the
 * selection dialog, and the edit button opens the sort dialog.
 */
package id.co.quavinia.ui.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import id.co.quavinia.core.Category;
import id.co.quavinia.core.CategorySelectionDialog;
import id.co.quavinia.core.CategorySortDialog;
import id.co.quavinia.ui.activity.ArticleListPagerActivity;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.component.CategoryGridView;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.SortableItem;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.List;

import technology.mainspring.babenews.R;

/**
 * Category tab after the first-run choice: the selected categories in the user's order, then the
 * others. A selected category opens its article list; the others, and the edit button, lead to the
 * sort dialog and the pick-and-reorder dialog.
 */
public class CategoryFragment extends BaseFragment implements View.OnClickListener,
        CategoryGridView.OnCategorySelectedListener, CategorySelectionDialog.OnCategoriesChangedListener,
        CategorySortDialog.SortListener {

    private BaseThemeActivity hostActivity;
    private CategoryGridView selectedGrid;
    private CategoryGridView otherGrid;

    public static CategoryFragment newInstance() {
        return new CategoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseThemeActivity; the cast throws otherwise.
        hostActivity = (BaseThemeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This screen shows no tabs, and the toolbar is updated after that flag changes.
        hostActivity.setHasTabs(false);
        hostActivity.updateToolbar();

        View view = inflater.inflate(R.layout.fragment_category, container, false);
        selectedGrid = (CategoryGridView) view.findViewById(R.id.gvCategory);
        otherGrid = (CategoryGridView) view.findViewById(R.id.gvOtherCategory);
        selectedGrid.setOnCategorySelectedListener(this);
        otherGrid.setOnCategorySelectedListener(this);
        Button editButton = (Button) view.findViewById(R.id.btnEditCategory);
        editButton.setText(R.string.babe_category_edit);
        editButton.setOnClickListener(this);
        refreshGrids();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        hostActivity.setTitle(getString(R.string.tab_title_kategori));
        // The same fixed colour is stored as the current category colour and used for the header,
        // so anything that reads the preference sees this screen's colour rather than the last
        // category's.
        Managers.getPrefManager().setCategoryColor("#3F51B5");
        hostActivity.setHeaderColor(Color.parseColor("#3F51B5"));
        TrackerHub.sendScreenIfValid(getActivity(), "Kategori");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // selectedGrid is null before onCreateView and after onDestroy, so changes outside that
        // span are ignored; a refresh recomputes the column count for the new orientation.
        if (selectedGrid != null) {
            refreshGrids();
        }
    }

    /**
     * The type 0 categories in the saved order, as the two category dialogs list them: saved
     * indexes first, categories past the saved order after them; an order that no longer fits is
     * cleared.
     */
    static List<SortableItem> loadSortedItems() {
        List<Category> categories = Managers.getSettingsManager().getCategories();
        List<SortableItem> items = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            // Only type 0 categories are listed, and each item's index is its place among them,
            // not in the full list.
            if (categories.get(i).getType() == 0) {
                items.add(new SortableItem(items.size(), categories.get(i), categories.get(i).isSelected()));
            }
        }

        int[] order = Managers.getPrefManager().getCategoryOrder();
        // With no saved order, the settings order is used as it stands.
        if (order == null) {
            return items;
        }
        try {
            List<SortableItem> sorted = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                // order[i] is the index of the item shown at place i, and places past the saved
                // array keep their own index. With items A, B and C and order {1, 0}, the result
                // is B, A, C.
                sorted.add(items.get(i < order.length ? order[i] : i));
            }
            return sorted;
        } catch (Exception e) {
            // An index outside the item list throws and the saved order is dropped: order {5} with
            // three items ends here.
            Managers.getPrefManager().clearCategoryOrder();
            return items;
        }
    }

    private void refreshGrids() {
        List<SortableItem> selected = new ArrayList<>();
        List<SortableItem> others = new ArrayList<>();
        // Each grid keeps the sorted order.
        for (SortableItem item : loadSortedItems()) {
            (item.isSelected() ? selected : others).add(item);
        }

        // Phones show three columns, tablets four in portrait and five in landscape.
        int columns = AppUtils.isTablet() ? (AppUtils.isLandscape(getActivity()) ? 5 : 4) : 3;
        // Selected categories use grid type 0 and the rest use type 1.
        fillGrid(selectedGrid, selected, 0, columns);
        fillGrid(otherGrid, others, 1, columns);
    }

    private void fillGrid(CategoryGridView grid, List<SortableItem> items, int type, int columns) {
        grid.setColumnCount(columns);
        grid.setGridType(type);
        grid.setData(items);
        grid.rebuildGrid();
    }

    @Override
    public void onCategoryClicked(int pos, View view) {
        Category category = selectedGrid.getItemList().get(pos).getItem();
        TrackerHub.logGaEventWithLabel(getActivity(), TrackerHub.GaAction.KGaCategoryAct, "Open Category", category.getTitle());

        // The category and its colour are stored as current before the article list opens, and the
        // same id and colour also go in the intent extras.
        Managers.getPrefManager().setCategory(category.getId());
        Managers.getPrefManager().setCategoryColor(category.getHeaderColor());
        Intent intent = new Intent(getActivity(), ArticleListPagerActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", category.getHeaderColor());
        intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", true);
        intent.putExtra("id.co.quavinia.ui.activity.ArticleListPagerActivity.EXTRA_CATEGORY_ID", category.getId());
        startActivity(intent);
    }

    @Override
    public void onCategoryAction(int pos, View view) {
        // Any grid action opens the selection dialog, whichever grid or position it came from.
        onCustomSelected();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnEditCategory) {
            // The button opens the sort dialog; the selection dialog is reached only through grid
            // actions.
            new CategorySortDialog(this, getActivity(), getString(R.string.babe_category_edit)).showDialog(true);
        }
    }

    @Override
    public void onCustomSelected() {
        new CategorySelectionDialog(this, getActivity(), getString(R.string.babe_category_edit)).show(true);
    }

    @Override
    public void onSortChanged(CategorySortDialog sortDialog, boolean freshStart) {
        // Any sort change rebuilds both grids; freshStart isn't used here.
        refreshGrids();
    }

    @Override
    public void onSaved(CategorySelectionDialog dialog, boolean isChanged) {
        // The grids are rebuilt only when the dialog reports that the selection changed.
        if (isChanged) {
            refreshGrids();
        }
    }

    @Override
    public void onDestroy() {
        // The fragment drops its references to the activity and the grids once it is destroyed.
        hostActivity = null;
        selectedGrid = null;
        otherGrid = null;
        super.onDestroy();
    }
}
