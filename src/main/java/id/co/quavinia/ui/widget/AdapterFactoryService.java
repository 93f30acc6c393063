/*
 * Supplies the widget list's adapter: each factory request refills the shared static
 * JWidgetProvider.articles from the stored contents of the widget category, falls back to the
 * settings manager's copy when that is empty, and gives the list to a new WidgetArticleFactory.
 */
package id.co.quavinia.ui.widget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;

@SuppressLint("NewApi")
public class AdapterFactoryService extends RemoteViewsService {
	
	@Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
		
		JWidgetProvider.articles = AppUtils.toNewsContents(Managers.getArticleManager().getContents(Managers.getPrefManager().getWidgetArticleCategory()));
		
		if (JWidgetProvider.articles.size() <= 0) {
			JWidgetProvider.articles = Managers.getSettingsManager().getCategoryContents(Managers.getPrefManager().getWidgetArticleCategory());
		}
		
        return new WidgetArticleFactory(getApplicationContext(),intent, JWidgetProvider.articles);
    }

}
