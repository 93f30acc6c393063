/*
 * Lazily created single holder for a list of news items that can be taken out once.
 */
package id.co.quavinia.util;

import id.co.quavinia.core.model.content.JNewsContent;

import java.util.ArrayList;
import java.util.List;

public class NewsContentCache {
    private static NewsContentCache instance;

    private List<JNewsContent> pendingItems;

    private NewsContentCache() {

    }

    public static NewsContentCache getInstance(){
        if(instance == null){
            instance = new NewsContentCache();
        }
        return instance;
    }

    public void setPendingItems(List<JNewsContent> pendingItems){
        this.pendingItems = pendingItems;
    }

    /**
     * Returns a copy, then clears the stored list itself, which is the same list object passed to
     * setPendingItems. With nothing pending, an empty list comes back.
     */
    public List<JNewsContent> drainPendingItems() {
        List<JNewsContent> items = new ArrayList<>();
        if (pendingItems != null) {
            items = new ArrayList<>(pendingItems);
            pendingItems.clear();
            pendingItems = null;
        }
        return items;
    }
}
