/*
 * A RecyclerView view holder that also exposes its item view as a final field.
 */
package id.co.quavinia.news.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseHolder extends RecyclerView.ViewHolder {
	public final View rootView;

	public BaseHolder(View itemView) {
		super(itemView);
		this.rootView = itemView;
	}
}
