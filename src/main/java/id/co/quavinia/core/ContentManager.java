/*
 * ContentManager keeps in-memory lists of history items, saved items, bookmarks, category contents
 * and categories, all filled from repositories built on one application context. Most operations
 * open a repository, run a query or an update, and close it again; many update methods then
 * replace the matching cached list with a fresh repository result. The getters reload a list when
 * it is null or empty, so storage that holds nothing is queried again on every call. The two sync
 * methods merge a server list into the local list, write every item back through addToHistory or
 * markRead, and then reload from storage.
 */
package id.co.quavinia.core;

import android.content.Context;

import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.data.CategoryRepository;
import id.co.quavinia.data.ContentRepository;
import id.co.quavinia.data.DatabaseAccess;
import id.co.quavinia.data.SpecialEventRepository;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.ErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ContentManager
{
	private final String tag = "JJalanPribadiManager";

	private final Context context;

	private List<JNewsContent> historyList, savedList;
	private List<CategoryInfo> bookmarks;
	private List<JNewsContent> categoryContents;
	private List<Category> categories;

	public ContentManager(Context aContext)
	{
		// The application context outlives the caller's context, and every repository created
		// later is built on it.
		context = aContext.getApplicationContext();

		// The database access check runs once, before any repository is opened.
		DatabaseAccess dbAccess = new DatabaseAccess(getContext());
		dbAccess.checkAccess();

		// Null marks these lists as not loaded yet, so the first getter call loads them.
		historyList = null;
		savedList = null;
	}

	private Context getContext() {
		return context;
	}

	public void reloadHistory()
	{
		ContentRepository contentRepository = new ContentRepository(getContext());
		contentRepository.open();

		// Clearing the old list before it is replaced also empties any reference a caller still
		// holds from an earlier getter.
		if(historyList != null)
			historyList.clear();

		historyList = contentRepository.getHistoryContents();

		// A null result becomes an empty list, so the loops in syncHistory and indexOfHistory can
		// iterate it.
		if(historyList == null)
			historyList = new ArrayList<JNewsContent>();

		contentRepository.close();
	}

	public void reloadSaved()
	{
		ContentRepository contentRepository = new ContentRepository(getContext());
		contentRepository.open();

		if(savedList != null)
			savedList.clear();

		savedList = contentRepository.getFavoriteContents();

		if(savedList == null)
			savedList = new ArrayList<JNewsContent>();

		contentRepository.close();
	}

	private void reloadBookmarks()
	{
		SpecialEventRepository specialEventRepo = new SpecialEventRepository(getContext());
		specialEventRepo.open();

		if(bookmarks != null)
			bookmarks.clear();

		// Unlike the content reloads, a null result is kept here; getBookmarks replaces it with an
		// empty list.
		bookmarks = specialEventRepo.getAll();

		specialEventRepo.close();
	}

	private void reloadCategoryContents(int index)
	{
		ContentRepository contentRepository = new ContentRepository(getContext());
		contentRepository.open();

		if(categoryContents != null)
			categoryContents.clear();

		// A null result is kept here; getCategoryContents replaces it with an empty list.
		categoryContents = contentRepository.getLastTenContents(index);

		contentRepository.close();
	}

	public void loadCategories()
	{
		AppLogger.log(tag, "LoadCategoryList - enter");

		CategoryRepository repository = new CategoryRepository(getContext());
		repository.open();

		AppLogger.log(tag, "LoadCategoryList - getting all categories");
		categories = repository.getAllCategories();

		if(categories == null)
		{
			AppLogger.log(tag, "LoadCategoryList fails, creating manual array");
			categories = new ArrayList<Category>();
		}

		repository.close();

		for (Category category : categories) {
			AppLogger.log(tag, "category - index: "+category.getId()+ " - name: "+category.getTitle());
		}

		AppLogger.log(tag, "LoadCategoryList - exit");
	}

	public List<JNewsContent> getHistoryList() {
		AppLogger.log(tag, "HistoryList is about to be listed");

		// A list that is null or empty is reloaded, so an empty history is queried again on every
		// call.
		if(historyList == null)
			reloadHistory();
		else if(historyList.size() == 0)
			reloadHistory();

		if(historyList == null)
			historyList = new ArrayList<>();

		return historyList;
	}

	public List<JNewsContent> getSavedList() {
		if(savedList == null)
			reloadSaved();
		else if(savedList.size() == 0)
			reloadSaved();

		if(savedList == null)
			savedList = new ArrayList<>();

		return savedList;
	}

	public List<CategoryInfo> getBookmarks() {
		if(bookmarks == null)
			reloadBookmarks();
		else if(bookmarks.size() == 0)
			reloadBookmarks();

		if(bookmarks == null)
			bookmarks = new ArrayList<>();

		return bookmarks;
	}

	public void addBookmark(CategoryInfo aCatInfo) {

		SpecialEventRepository specialEventRepo = new SpecialEventRepository(getContext());
		specialEventRepo.open();

		specialEventRepo.save(aCatInfo);

		// The cache is replaced without clearing the old list, so callers holding the earlier list
		// keep its old contents.
		bookmarks = specialEventRepo.getAll();

		specialEventRepo.close();
	}

	/**
	 * There is no caching here: each call queries the repository again.
	 */
	public List<JNewsContent> getCategoryContents(int index) {
		reloadCategoryContents(index);

		if(categoryContents == null)
			categoryContents = new ArrayList<>();

		return categoryContents;
	}

	public List<Category> getCategories() {
		if(categories == null)
			loadCategories();
		else if(categories.size() == 0)
			loadCategories();

		if(categories == null)
			categories = new ArrayList<>();

		return categories;
	}

	/**
	 * Visible means selected; categories are loaded first when none are cached.
	 */
	private List<Category> getVisibleCategories() {

		List<Category> result = new ArrayList<>();

		if(categories == null || categories.size() == 0)
			loadCategories();

		for (Category category : categories)
			if(category.isSelected() == true)
				result.add(category);

		return result;
	}

	public List<Integer> getVisibleCategoryIds() {

		List<Integer> result = new ArrayList<>();

		for (Category category : getVisibleCategories())
			result.add(category.getId());

		return result;
	}

	/**
	 * Visible ids 3, 7 and 12 give "3,7,12"; with no visible categories the result is empty.
	 */
	public String getVisibleCategoryIdsCsv() {

		StringBuilder builtString = new StringBuilder();
		List<Integer> list = getVisibleCategoryIds();

		for (int i=0; i<list.size(); i++) {

			builtString.append(""+list.get(i));

			if(i<list.size()-1)
				builtString.append(",");
		}

		return builtString.toString();
	}

	/**
	 * Searches only the cached list, without reloading, and returns -1 when the id is absent or
	 * the list was never loaded.
	 */
	public int indexOfSaved(long id)
	{
		if(savedList != null) {

			for (int i=0; i<savedList.size(); i++) {

				if(savedList.get(i).getNewsAttribute().getId() == id) {
					return i;
				}
			}
		}

		return -1;
	}

	public int indexOfHistory(long id) {

		if(historyList != null) {

			for (int i=0; i<historyList.size(); i++) {

				if(historyList.get(i).getNewsAttribute().getId() == id) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Each local item is matched to the first server item with the same id. Matched local items go
	 * to dif, and the server item is removed, so aServerList, which is the caller's list, ends up
	 * holding only server-only items. Example: local [A,B,C] and server [A,D,B]. A matches at i=0
	 * and j=0, so isNew becomes false and the server list becomes [D,B]. B matches next, leaving
	 * [D]. With fewer than 20 items the history becomes [D,A,B,C].
	 */
	public void syncHistory(List<JNewsContent> aServerList)
	{
		AppLogger.log(tag, "syncHistoryList aServerList.size: "+aServerList.size());
		reloadHistory();

		List<JNewsContent> dif = new ArrayList<>();
		boolean isNew = true;

		for(int i=0; i<historyList.size(); i++)
		{
			for(int j=0; j<aServerList.size(); j++)
			{
				if(historyList.get(i).getNewsAttribute().getId() == aServerList.get(j).getNewsAttribute().getId())
				{
					// the newest local item is also the newest server item
					if(i==0 && j==0)
						isNew = false;

					dif.add(historyList.get(i));
					aServerList.remove(j);

					break;
				}
			}
		}

		AppLogger.log(tag, "syncHistoryList dif aServerList.size: "+aServerList.size());

		// Below 20 items, server-only items are appended when the heads differ and put in front
		// when they match. At 20 or more, the list changes only when the heads match and
		// server-only items remain: it becomes those items followed by the matched ones, and
		// unmatched local items are dropped.
		if(historyList.size()<20)
		{
			if(isNew == true)
				historyList.addAll(aServerList);
			else
				historyList.addAll(0, aServerList);
		}
		else if(isNew == false && aServerList.size()>0) {
			historyList.removeAll(dif);
			dif.addAll(0, aServerList);
			historyList = dif;
		}

		// Reversing means the list's last item is written first and its head is written last. The
		// reversal happens in place on the cached list until reloadHistory replaces it.
		Collections.reverse(historyList);
		for(int i=0; i<historyList.size(); i++)
			addToHistory(historyList.get(i));

		reloadHistory();
	}

	public void syncSaved(List<JNewsContent> aServerList)
	{
		reloadSaved();

		List<JNewsContent> dif = new ArrayList<>();
		boolean isNew = true;

		for(int i=0; i<savedList.size(); i++)
		{
			for(int j=0; j<aServerList.size(); j++)
			{
				if(savedList.get(i).getNewsAttribute().getId() == aServerList.get(j).getNewsAttribute().getId())
				{
					// the newest local item is also the newest server item
					if(i==0 && j==0)
						isNew = false;

					dif.add(savedList.get(i));
					aServerList.remove(j);

					break;
				}
			}
		}

		// This is the same merge as in syncHistory, with a limit of 30. Items are written in list
		// order, without reversing.
		if(savedList.size()<30)
		{
			if(isNew == true)
				savedList.addAll(aServerList);
			else
				savedList.addAll(0, aServerList);
		}
		else if(isNew == false && aServerList.size()>0) {
			savedList.removeAll(dif);
			dif.addAll(0, aServerList);
			savedList = dif;
		}

		for(int i=0; i<savedList.size(); i++) {
			markRead(savedList.get(i));
		}

		reloadSaved();
	}

	/**
	 * Sets the saved flag and marks the item as a favorite in storage. When the repository reports
	 * it not found, the whole item is inserted instead. The savedList cache is not touched.
	 */
	public void markRead(JNewsContent content)
	{
		content.setSaved(true);

		ContentRepository contentRepository = new ContentRepository(getContext());
		contentRepository.open();

		if (contentRepository.setContentFavorite(content, true) == ErrorCode.EErrNotFound) {
			contentRepository.saveContent(content);
		}

		contentRepository.close();
	}

	public void removeSaved(JNewsContent content)
	{
		ContentRepository contentRepository = new ContentRepository(getContext());
		contentRepository.open();

		contentRepository.setContentFavorite(content, false);

		// The repository result may be null; getSavedList then reloads the list.
		savedList = contentRepository.getFavoriteContents();
		contentRepository.close();
	}

	/**
	 * Mirrors markRead for history: the read flag is set, and an item not found is inserted. The
	 * cached history is not updated.
	 */
	public void addToHistory(JNewsContent content)
	{
		content.setRead(true);

		ContentRepository contentRepository = new ContentRepository(getContext());
		contentRepository.open();

		if(contentRepository.setContentHistory(content, true) == ErrorCode.EErrNotFound) {
			contentRepository.saveContent(content);
		}

		contentRepository.close();
	}

	public void clearHistory() {

		ContentRepository contentRepository = new ContentRepository(getContext());
		contentRepository.open();

		contentRepository.clearHistory();

		historyList = contentRepository.getHistoryContents();
		contentRepository.close();
	}

	public void setCategorySelected(Category category, boolean aSelected)
	{
		// The in-memory flag changes before it is persisted. When the id is unknown, the category
		// is saved. The cache is then replaced, so the passed object may no longer be in it.
		if(aSelected)
			category.select();
		else
			category.deselect();

		CategoryRepository repository = new CategoryRepository(getContext());
		repository.open();

		if (repository.setCategoryDisplay(category.getId(), aSelected) == ErrorCode.EErrNotFound) {
			repository.saveCategory(category, true);
		}

		categories = repository.getAllCategories();
		repository.close();
	}

	public void resetCategories() {

		CategoryRepository repository = new CategoryRepository(getContext());
		repository.open();

		repository.hideAllCategories();
		categories = repository.getAllCategories();

		repository.close();
	}

	/**
	 * Every cached category with a matching id gets the increment, and its new priority is written
	 * to storage. Each match opens its own repository.
	 */
	public void updateCategoryHits(int aMenuSecilenKat, int increment) {

		for(Category category : getCategories())
		{
			if(category.getId() == aMenuSecilenKat)
			{
				CategoryRepository repository = new CategoryRepository(getContext());
				repository.open();

				category.increasePriority(increment);
				repository.setPreferenceIndex(aMenuSecilenKat, category.getPriority());
				repository.close();
			}
		}
	}

	/**
	 * The total is summed before any removal, so each share is measured against the full total.
	 * Example: priorities 50, 30, 15 and 5 give a total of 100; 5/100 = 0.05 is dropped and 15/100
	 * is kept. The i-- after a removal keeps the loop on the element that moved into that slot. A
	 * priority of 0 over a total of 0 gives NaN, which fails the comparison, so that category is
	 * kept. If the repository returns null, size() throws inside the try, the exception is
	 * printed, and null is returned.
	 */
	public List<Category> getSignificantCategories(int aLim, boolean aShuffle)
	{
		CategoryRepository repository = new CategoryRepository(getContext());
		repository.open();

		List<Category> result =  repository.getPreferredCategories(aLim, aShuffle);
		repository.close();

		int totalHit = 0;

		try {

			for (int i=0; i<result.size(); i++) {
				totalHit += result.get(i).getPriority();
			}

			AppLogger.log(tag, String.format(Locale.getDefault(), "totalHit: %d", totalHit));

			for (int i=0; i<result.size(); i++)
			{
				AppLogger.log(tag, String.format(Locale.getDefault(), "%d. %s : %d - %f",
						i,
						result.get(i).getTitle(),
						result.get(i).getPriority(),
						(double)result.get(i).getPriority()/totalHit
				));

				// drop categories with less than 10% of all hits
				if(((double)result.get(i).getPriority()/totalHit) < 0.1)
				{
					AppLogger.log(tag, String.format(Locale.getDefault(), "exclude.: %s : %d",
							result.get(i).getTitle(),
							result.get(i).getPriority()
					));
					result.remove(i--);
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public void addCategory(Category aCategory)
	{
		CategoryRepository repository = new CategoryRepository(getContext());
		repository.open();

		repository.saveCategory(aCategory, true);

		categories = repository.getAllCategories();
		repository.close();
	}

	public void removeCategory(int aIndex) {
		CategoryRepository repository = new CategoryRepository(getContext());
		repository.open();

		repository.removeCategory(aIndex);

		categories = repository.getAllCategories();
		repository.close();
	}

	public String getCategoryName(int aIndex) {

		CategoryRepository repository = new CategoryRepository(getContext());
		repository.open();

		Category item = repository.getCategoryById(aIndex);
		repository.close();

		// A category missing from the repository falls back to the title from CategoryMenuItem.
		return item != null ? item.getTitle() : CategoryMenuItem.getCategoryTitle(getContext(), aIndex);
	}

	public Category getCategory(int aIndex) {

		CategoryRepository repository = new CategoryRepository(getContext());
		repository.open();

		Category item = repository.getCategoryById(aIndex);
		repository.close();

		// This is null when the repository has no such category, the case getCategoryName checks
		// for.
		return item;
	}

	public void clearExpiredHistory() {
		AppLogger.log(tag, "clearExpiredReadArticles");

		ContentRepository contentRepository = new ContentRepository(getContext());
		contentRepository.open();

		// one day in milliseconds
		contentRepository.deleteStaleContents(86400000L);
		contentRepository.close();
	}


	/**
	 * Every item, news or not, gets its index as its list position. News items found in history
	 * get the read flag. Other items are left as they are, never set to unread.
	 */
	public void markReadItems(List<JContentItem> items)
	{
		ContentRepository contentRepository = new ContentRepository(getContext());
		contentRepository.open();

		for(int i=0; i<items.size(); i++)
		{
			items.get(i).setListPosition(i);

			if(items.get(i) instanceof JNewsContent) {
				if(contentRepository.isContentInHistory((JNewsContent) items.get(i)))
					((JNewsContent) items.get(i)).setRead(true);
			}
		}

		contentRepository.close();
	}

	/**
	 * Same as markReadItems, but uses the favorite check and the saved flag.
	 */
	public void markSavedItems(List<JContentItem> items)
	{
		ContentRepository contentRepository = new ContentRepository(getContext());
		contentRepository.open();

		for(int i=0; i<items.size(); i++)
		{
			items.get(i).setListPosition(i);

			if(items.get(i) instanceof JNewsContent) {
				if(contentRepository.isContentFavorite(((JNewsContent) items.get(i))))
					((JNewsContent) items.get(i)).setSaved(true);
			}
		}

		contentRepository.close();
	}

	public void clearBookmarks() {

		SpecialEventRepository specialEventRepo = new SpecialEventRepository(getContext());
		specialEventRepo.open();

		specialEventRepo.clearAll();

		// The cache is replaced with whatever the repository holds after clearing; getBookmarks
		// turns null into an empty list.
		bookmarks = specialEventRepo.getAll();

		specialEventRepo.close();
	}

}
