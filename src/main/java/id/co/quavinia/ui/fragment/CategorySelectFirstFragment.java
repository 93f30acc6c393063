/*
 * Runs a first-time screen where the user picks categories from a grid, then either saves at least
 * three of them or lets the server suggest a set. The grid shows the settings manager's type 0
 * categories, wrapped as sortable items for the adapter, and the adapter's check callbacks enable
 * the save button once three ids are selected. Saving writes the choices to the settings manager
 * and, when the user has a token, posts them as request 1, retrying up to three times. The
 * auto-select button sends request 0 for top categories and applies the result locally. Both paths
 * end in finishSelection, which notifies the CategorySelectListener, while a login prompt and the
 * activity results it leads to control whether the login button is shown.
 */
package id.co.quavinia.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appsee.Appsee;

import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.a.util.ResultCode;
import id.co.quavinia.adapter.CategoryAdapter;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.Category;
import id.co.quavinia.core.ContentManager;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.component.JButton;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.LoadingDialog;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.SortableItem;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import technology.mainspring.babenews.R;

public class CategorySelectFirstFragment extends BaseFragment implements View.OnClickListener, HttpManagerObserver, CategoryAdapter.OnCategoryClickListener {

    private final int MODE_SAVE = 2;
    private final int MODE_AUTO = 1;
    private final int MODE_NONE = 0;



    private RecyclerView categoryList;
    private CategoryAdapter adapter;

    private JTextView headerText;

    private JButton autoSelectButton;
    private JButton saveButton;
    private JButton loginButton;
    private View buttonDivider;

    private LoadingDialog loadingDialog;

    /**
     * One request object serves both request ids 0 and 1. It is created on the first auto-select
     * or submit and cancelled in onDestroy.
     */
    private HttpRequest httpRequest = null;
    private AppSettings userSession;

    /**
     * Filled from Managers.getSettingsManager() in onCreate and fetched again in onComplete before
     * the request 0 results are applied.
     */
    private ContentManager categoryRepository;

    /**
     * Counts resubmits after a save response that was missing or not 200. onComplete stops
     * retrying once it reaches 3, and its current value is sent along with the save event.
     */
    private int retryCount;

    private CategorySelectListener listener;
    private BaseThemeActivity hostActivity;


    /**
     * The listener is kept only in a field, not in the arguments bundle, so it must be passed
     * here.
     */
    public static CategorySelectFirstFragment newInstance (CategorySelectListener listener){
        CategorySelectFirstFragment fragment = new CategorySelectFirstFragment();
        fragment.setListener(listener);

        return fragment;
    }

    public CategorySelectFirstFragment(){}


    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        // The cast requires the host activity to be a BaseThemeActivity, otherwise a
        // ClassCastException is thrown here.
        this.hostActivity = (BaseThemeActivity)getActivity();
        this.categoryRepository = Managers.getSettingsManager();
        this.userSession = Managers.getPrefManager();
    }

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle){

        // Tabs are hidden and the toolbar refreshed before the layout is inflated.
        hostActivity.setHasTabs(false);
        hostActivity.updateToolbar();

        return layoutinflater.inflate(R.layout.fragment_select_category_first,  viewgroup, false);
    }


    public void onViewCreated(View view, Bundle bundle){
        super.onViewCreated(view, bundle);
        this.categoryList =  (RecyclerView)view.findViewById(R.id.rvCategoryList);

        this.headerText =  (JTextView)view.findViewById(R.id.txtListHeader);

        this.autoSelectButton =  (JButton)view.findViewById(R.id.btnAutoSelect);
        this.saveButton =  (JButton)view.findViewById(R.id.btnSave);
        this.loginButton =  (JButton)view.findViewById(R.id.btnLogin);
        this.buttonDivider = view.findViewById(R.id.buttonDivider);
        // The adapter is built from a freshly reset category list, so each type 0 category's
        // initial selected state comes from the settings manager after resetCategories.
        this.adapter = new CategoryAdapter(getActivity(),buildCategoryItems());
        this.adapter.setOnCategoryClickListener(this);
        this.categoryList.setAdapter(adapter);

        // Sets the column count from device class and orientation: a tablet gets 3 in landscape
        // and 2 in portrait, and a phone gets 2 in landscape and 1 in portrait.
        int columns = AppUtils.isTablet() ? AppUtils.isLandscape(getActivity()) ? 3 : 2 : AppUtils.isLandscape(getActivity()) ? 2 : 1;
        this.categoryList.setLayoutManager(new GridLayoutManager(getActivity(), columns));

        this.adapter.notifyDataSetChanged();

        this.autoSelectButton.setOnClickListener(this);
        this.saveButton.setOnClickListener(this);
        this.loginButton.setOnClickListener(this);

        hostActivity.setTitle(getString(R.string.tab_title_kategori));
        // The fixed header color is stored in preferences and applied to the activity header.
        Managers.getPrefManager().setCategoryColor("#3F51B5");
        hostActivity.setHeaderColor(Color.parseColor("#3F51B5"));
    }

    @Override
    public void onVisible(){
        super.onVisible();
        TrackerHub.sendScreenIfValid(getActivity(), "Kategori - First Time");


        this.headerText.applyTextScale();

        this.autoSelectButton.applyTextScale();
        this.saveButton.applyTextScale();
        this.loginButton.applyTextScale();
        this.adapter.notifyDataSetChanged();

        // The login button and its divider are hidden only when no category is visible yet and the
        // user already has a token. In every other case both are shown.
        if((Managers.getSettingsManager().getVisibleCategoryIds().size() == 0) && this.userSession.hasToken()){
            this.loginButton.setVisibility(View.GONE);
            this.buttonDivider.setVisibility(View.GONE);
        }else{
            this.loginButton.setVisibility(View.VISIBLE);
            this.buttonDivider.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        TrackerHub.startAll(getActivity(), "Kategori - First Time");

    }

    @Override
    public void onStop() {
        super.onStop();
        TrackerHub.stopAll(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.log("appsee", "screen: Kategori - First Time");
        Appsee.startScreen("Kategori - First Time");

        // The column count is computed again on each resume so the grid matches the current
        // orientation.
        int columns = AppUtils.isTablet() ? AppUtils.isLandscape(getActivity()) ? 3 : 2 : AppUtils.isLandscape(getActivity()) ? 2 : 1;
        this.categoryList.setLayoutManager(new GridLayoutManager(getActivity(), columns));
    }

    @Override
    public void onPause(){
        super.onPause();
        // Reports the selection as not done on every pause, including after a save.
        TrackerHub.trackMoEngage(getActivity(), "Initial Category Selection", new String[]{"Status", "Action Taken"}, new String[]{"Not Done", ""});
    }


    @Override
    public void onDestroy(){
        // Unhooks the adapter's callback before dropping the adapter so it holds no reference back
        // to this fragment.
        if(adapter != null){
            this.adapter.setOnCategoryClickListener(null);
            this.adapter = null;
        }

        this.headerText = null;

        this.autoSelectButton = null;
        this.saveButton = null;
        this.loginButton = null;
        this.buttonDivider = null;
        this.loadingDialog = null;

        this.userSession = null;
        this.categoryRepository = null;


        // Removes the grid's child views before releasing the reference.
        this.categoryList.removeAllViews();
        this.categoryList = null;

        setListener(null);
        this.listener = null;

        this.hostActivity = null;

        // Cancels the shared request before the fragment goes away and clears the field so it is
        // rebuilt if needed.
        if(this.httpRequest != null){
            this.httpRequest.cancel();
            this.httpRequest = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. Every branch acts only when the bundle stored with the pending
        // dialog has type 1, which handlePendingLogin sets.
        if(resultCode == -1) {

            if (this.pendingDialog.second.getInt("type") == 1) {
                // A first login keeps the user on this screen with the login button hidden. Any
                // other successful login ends the selection at once.
                if (data.getBooleanExtra("first_login", false)) {

                    this.loginButton.setVisibility(View.GONE);
                    this.buttonDivider.setVisibility(View.GONE);
                }else{
                    finishSelection();
                }
            }
        }else if(resultCode == 101){
            // Result code 101 in the login flow opens the retry dialog (id 0).
            if(this.pendingDialog.second.getInt("type") == 1){
                showDialog((byte) 0);
            }
        }else if(resultCode == 0){
            // 0 is Activity.RESULT_CANCELED. In the login flow it shows the login prompt again.
            if(this.pendingDialog.second.getInt("type") == 1){
                handlePendingLogin();
            }
        }
    }

    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btnLogin:
                TrackerHub.logGaEvent(getActivity(),TrackerHub.GaAction.KGaFirstCategoryAct,"Login");
                TrackerHub.logFlurryEvent("Sign In");
                TrackerHub.logFbEvent(getActivity(),"Login");
                handlePendingLogin();
                break;

            case R.id.btnSave:
                // Counts selections from the adapter's item flags. At least three are needed to
                // save; otherwise a toast asks for the minimum.
                int selectedCount = 0;
                for(int index = 0; index < this.adapter.getCategories().size(); index++){
                    if(this.adapter.getCategories().get(index).isSelected()){
                        selectedCount += 1;
                    }
                }
                if(selectedCount >= 3){
                    // Writes to the settings manager only the categories whose ids are in the
                    // adapter's selected set, using each item's own selected flag.
                    for(int i1 = 0; i1 < this.adapter.getCategories().size();i1++){
                        if(this.adapter.getSelectedIds().contains(adapter.getCategories().get(i1).getItem().getId())){
                            Managers.getSettingsManager().setCategorySelected(adapter.getCategories().get(i1).getItem(), adapter.getCategories().get(i1).isSelected());
                        }
                    }
                    TrackerHub.logGaEventWithValue(getActivity(), TrackerHub.GaAction.KGaFirstCategoryAct, "Save Selection", retryCount);
                    TrackerHub.trackMoEngage(getActivity(),"Initial Category Selection",new String[]{"Status","Action Taken"},new String[]{"Done","Simpan"});
                    TrackerHub.logFbEvent(getActivity(), "Pilih Kategori");

                    // Managers is reinitialised after the selection is stored and before the token
                    // is checked.
                    Managers.reinit(getActivity());
                    // A user with a token gets the selection posted to the server behind a loading
                    // dialog that finishSelection dismisses. Without a token the flow finishes
                    // locally.
                    if(Managers.getPrefManager().hasToken()){
                        this.loadingDialog = new LoadingDialog(getActivity(), getString(R.string.txt_load));
                        this.loadingDialog.show();
                        submitCategories();
                    }else{
                        finishSelection();
                    }
                }else{
                    PopupHelper.showToast(getActivity(), getString(R.string.babe_category_3_minimum), 0);
                }
                break;
            case R.id.btnAutoSelect :
                TrackerHub.logGaEvent(getActivity(),TrackerHub.GaAction.KGaFirstCategoryAct,"Default Selection");
                TrackerHub.logFbEvent(getActivity(),"Default");
                // The auto-select path reuses the shared request when one already exists.
                if(this.httpRequest == null){
                    this.httpRequest = new HttpRequest(2, this );
                }
                BabeRequestFactory babeRequestFactory = BabeRequestFactory.getInstance();
                // Sends request id 0 asking for top categories. The loading dialog appears only
                // when the send reports KErrNone, so on any other result nothing visible changes.
                ResultCode last = babeRequestFactory.sendRequestDefault(this.httpRequest, 0, babeRequestFactory.getTop5Categories(getActivity()));

		if(last == ResultCode.KErrNone){
                    this.loadingDialog = new LoadingDialog(getActivity(), getString(R.string.txt_load));
                    this.loadingDialog.show();
                }
        }
    }

    @Override
    public void onLoginStateChanged(int state, boolean flag)
    {
        super.onLoginStateChanged(state, flag);
        // Acts only when flag is true. Categories are loaded again, and if any are visible the
        // listener is notified directly, without finishSelection, so no dialog is dismissed and
        // the show-selection flag is left as it is.
        if(flag)
        {
            try
            {
                Managers.getSettingsManager().loadCategories();
                if(Managers.getSettingsManager().getVisibleCategoryIds().size() > 0)
                    listener.onSelectionDone();
                else
                {
                    loginButton.setVisibility(View.GONE);
                    buttonDivider.setVisibility(View.GONE);
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    private void setListener(CategorySelectListener categoryselectlistener)
    {
        listener = categoryselectlistener;
    }

    /**
     * Type 1 in the bundle marks the login flow, so onActivityResult can tell results from this
     * prompt apart. The prompt itself is dialog id 2.
     */
    private void handlePendingLogin(){
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        showDialog((byte) 2, bundle);
    }

    @Override
    protected Dialog createDialog(int id, final Bundle bundle)
    {
        Dialog dialog = null;
        // Id 0 is the login-failure dialog, whose retry button opens the login prompt again. Each
        // button takes its Dialog from the view tag to dismiss it.
        if(id == 0){
            dialog =  PopupHelper.showConfirmDialog(getActivity(), getResources().getString(R.string.babe_dialog_login_fail), getResources().getString(R.string.babe_dialog_login_fail_message), getString(R.string.action_retry), new android.view.View.OnClickListener() {

                        public void onClick(View view)
                        {
                            ((Dialog)view.getTag()).dismiss();
                            handlePendingLogin();
                        }

                    }, getString(R.string.action_cancel), new android.view.View.OnClickListener() {

                        public void onClick(View view)
                        {
                            ((Dialog)view.getTag()).dismiss();
                        }

                    });
        }else if(id == 2){
            // Id 2 is the login prompt, with two sign-in buttons that call startLogin with modes 1
            // and 2, plus a cancel button. Any other id leaves dialog null.
            dialog =  PopupHelper.showLoginDialog(getActivity(), getResources().getString(R.string.action_sign_in), getResources().getString(R.string.babe_dialog_login_to_save_categories), new android.view.View.OnClickListener() {

                        public void onClick(View view)
                        {
                            ((Dialog)view.getTag()).dismiss();
                            startLogin(1, true, "");
                        }

                    }, new android.view.View.OnClickListener() {

                        public void onClick(View view)
                        {
                            ((Dialog)view.getTag()).dismiss();
                            startLogin(2, true, "");
                        }

                    }, null, "", new android.view.View.OnClickListener() {

                        public void onClick(View view)
                        {
                            ((Dialog)view.getTag()).dismiss();
                        }

                    }, getResources().getString(R.string.action_cancel).toUpperCase());
        }

        // Returns null instead of a dialog when the activity is no longer alive.
        return PopupHelper.isActivityAlive(getActivity()) ? dialog : null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Same column rule as onViewCreated, applied when the configuration changes without
        // recreating the fragment.
        int columns = AppUtils.isTablet() ? AppUtils.isLandscape(getActivity()) ? 3 : 2 : AppUtils.isLandscape(getActivity()) ? 2 : 1;
        this.categoryList.setLayoutManager(new GridLayoutManager(getActivity(), columns));

    }

    private void submitCategories()
    {

        if(this.httpRequest == null){
            this.httpRequest = new HttpRequest(2,this);
        }

        // Sends the user id as a string and the visible category ids as CSV. These are read from
        // the settings manager, so they reflect what the save step just stored.
        Map hashmap = new HashMap();
        hashmap.put("user_id", (new StringBuilder()).append("").append(this.userSession.getUserId()).toString());
        hashmap.put("categories", Managers.getSettingsManager().getVisibleCategoryIdsCsv());
        BabeRequestFactory babeRequestFactory = BabeRequestFactory.getInstance();
        babeRequestFactory.sendRequestDefault(this.httpRequest, 1, babeRequestFactory.saveVisibleCategories(getActivity(), hashmap));
    }

    private List<SortableItem> buildCategoryItems(){

        List<SortableItem> sortableItems = new ArrayList<SortableItem>();
        // resetCategories runs before reading, so the grid starts from the reset selection state
        // rather than from earlier edits.
        Managers.getSettingsManager().resetCategories();

        int counter = 0;
        List<Category> categories = Managers.getSettingsManager().getCategories();
        for (int i = 0; i<categories.size(); i++){
            // Keeps only type 0 categories. Positions count only the kept ones, so types [0, 1, 0]
            // give items at positions 0 and 1.
            if (categories.get(i).getType()==0){
                sortableItems.add(new SortableItem(counter, categories.get(i), categories.get(i).isSelected()));
                counter++;
            }
        }

        return sortableItems;
    }

    private List<Integer> parseCategoryIds(String json){
        List<Integer> categories = null;
        try{
            categories = new ArrayList<Integer>();
            JSONArray json_array = new JSONArray(json);
            for(int i = 0; i < json_array.length(); i++)
            {
                // Each array element must be an object whose "id" string parses as an integer.
                String id = json_array.getJSONObject(i).getString("id");
                categories.add(Integer.parseInt(id));
            }
        }catch(JSONException e){
            // On a JSONException any ids already parsed are dropped and an empty list is returned,
            // which makes onComplete fall back to the default selection.
            categories = new ArrayList<Integer>();
        }

        return categories;
    }

    // Fills up the selection with received ids not already among the top five, then selects the top five
    private void applyTopCategories(List<Integer> categoryIds){
        ArrayList<Category> topCategories = (ArrayList)Managers.getSettingsManager().getSignificantCategories(5, false);

        // Room left for extra picks. For example, 8 received ids and 5 top categories give 3 extra
        // picks, so up to 8 categories end up selected; 5 or fewer received ids give 0 or less,
        // and only the top five are selected.
        int categoryCount = categoryIds.size() - topCategories.size();
        this.categoryRepository.resetCategories();

        for(int i = 0; i < categoryIds.size(); i++)
        {
            // Stops once the extra quota is used up, and at the very first pass if there was none.
            if(categoryCount <= 0)
                break;

            boolean flag = true;
            for(int j = 0; j < topCategories.size(); j++)
                if(categoryIds.get(i) == topCategories.get(j).getId())
                    flag = false;

            // Skips ids that match a top category or that the repository doesn't know. Only
            // accepted ids count against the quota.
            if(flag && this.categoryRepository.getCategory(categoryIds.get(i)) != null)
            {
                this.categoryRepository.setCategorySelected(this.categoryRepository.getCategory(categoryIds.get(i)), true);
                categoryCount--;
            }
        }
        // The top categories are selected last, so they are always selected whatever the received
        // ids contained.
        for(int i = 0; i < topCategories.size(); i++)
            this.categoryRepository.setCategorySelected(topCategories.get(i), true);
    }

    /**
     * Fallback when no usable ids arrive: after a reset, the first five categories in repository
     * order are selected, or all of them if there are fewer than five.
     */
    private void selectDefaultCategories(){
        this.categoryRepository.resetCategories();
        int i = 0;
        Category category;
        for(Iterator iterator = this.categoryRepository.getCategories().iterator(); iterator.hasNext();){
            category = (Category)iterator.next();
            if(i < 5)
            {
                this.categoryRepository.setCategorySelected(category, true);
            }
            i++;
        }
    }


    /**
     * Shared ending for every path. It dismisses the loading dialog if one was shown, notifies the
     * listener if one is set, and turns off the show-selection preference.
     */
    private void finishSelection(){
        if(this.loadingDialog != null){
            loadingDialog.dismiss();
        }
        if(this.listener != null){
            this.listener.onSelectionDone();
        }
        Managers.getPrefManager().setBabeShowSelection(false);
    }

    // Request 0 loads the top categories for the automatic selection, request 1 saves the selection
    @Override
    public void onComplete(HttpRequest httprequest, int requestId, Response2 response2)
    {
        if(requestId == 0)
        {
            // The repository is taken from Managers again before the selection is applied.
            this.categoryRepository = Managers.getSettingsManager();

            if(response2 != null && response2.getStatusCode() == 200){
                List categories = parseCategoryIds(new String(response2.getBody()));
                // An empty id list, a missing response or a status other than 200 all fall back to
                // the default five. Exceptions thrown while applying the received ids are only
                // printed.
                if(categories.size() > 0)
                {
                    AppLogger.log("tag", (new StringBuilder()).append("ids size for top 5: ").append(new String(response2.getBody())).toString());
                    try
                    {
                        applyTopCategories(categories);
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }else{
                    selectDefaultCategories();
                }
            }else{
                selectDefaultCategories();
            }

            Bundle bundle = new Bundle();
            bundle.putString("fb_registration_method", "No Login");
            // finishSelection runs after either selection path, so auto-select always ends the
            // flow whatever the server returned.
            finishSelection();
        }else if(requestId == 1){
            // With the initial attempt and up to three retries, the save is posted at most four
            // times before finishing anyway. The flow ends whether or not the server accepted it.
            if(response2 != null && response2.getStatusCode() == 200){
                finishSelection();
            }else if(this.retryCount < 3)
            {
                retryCount = retryCount + 1 ;
                submitCategories();
            }else{
                finishSelection();
            }
        }
    }

    @Override
    public void onProgress(HttpRequest httprequest, int requestId, double d)
    {
    }

    @Override
    public void onFailure(HttpRequest httprequest, int requestId)
    {
    }


    @Override
    public void onCategoryChecked(int position) {
        // The save button is enabled with the blue background only when the adapter reports at
        // least three selected ids, matching the minimum checked in onClick.
        if(this.adapter.getSelectedIds().size() >= 3)
        {
            this.saveButton.setEnabled(true);
            this.saveButton.setBackgroundResource(R.drawable.bg_button_select_category_blue);
        }else{
            this.saveButton.setEnabled(false);
            this.saveButton.setBackgroundResource(R.drawable.bg_button_select_category_grey);
        }
    }

    @Override
    public void onCategoryUnchecked(int position) {
        // Same threshold rule as onCategoryChecked, so unchecking below three disables the save
        // button again.
        if(this.adapter.getSelectedIds().size() >= 3)
        {
            this.saveButton.setEnabled(true);
            this.saveButton.setBackgroundResource(R.drawable.bg_button_select_category_blue);
        }else{
            this.saveButton.setEnabled(false);
            this.saveButton.setBackgroundResource(R.drawable.bg_button_select_category_grey);
        }
    }

    /**
     * Called from finishSelection, and from onLoginStateChanged when a login finds categories
     * already visible.
     */
    public static interface CategorySelectListener {

        public abstract void onSelectionDone();
    }




}
