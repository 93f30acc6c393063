/*
 * Ad holder that binds the ad without the view refresh AdHolder.bind performs afterwards.
 */
package id.co.quavinia.news.holder;

import android.view.View;

import id.co.quavinia.core.model.content.JAdsContent;

public class DirectAdHolder extends AdHolder {

    public DirectAdHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(JAdsContent content, int layoutResId) {
        bindAd(content, layoutResId);
    }
}
