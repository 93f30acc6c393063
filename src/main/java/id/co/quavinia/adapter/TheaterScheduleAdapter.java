/*
 * Lists film theaters with name, schedule and an optional picture. getItemViewType decides per row
 * whether the picture area shows: type 1 shows it, type 0 does not. Both types use one layout.
 * getView passes each row to bindView, which reuses the holder from the tag and then sets
 * visibility, text, font and image for that type.
 */
package id.co.quavinia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import id.co.quavinia.core.JItemFilmTheater;
import id.co.quavinia.ui.component.FontManager;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;

import java.util.List;

import technology.mainspring.babenews.R;

/**
 * Adapter for film theater item lists.
 */
@SuppressLint("SimpleDateFormat")
public class TheaterScheduleAdapter extends BaseAdapter {
	private final Context context;
	private final List<JItemFilmTheater> theaters;

	public TheaterScheduleAdapter(Context context, List<JItemFilmTheater> theaters) {
		this.context = context;
		this.theaters = theaters;
	}

	@Override
	public Object getItem(int position) {
		return theaters.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the theater's own id.
		return ((JItemFilmTheater) getItem(position)).getId();
	}

	@Override
	public int getCount() {
		return theaters.size();
	}

	@Override
	public int getItemViewType(int position) {
		// A stored view type of 2, or pictures turned off, makes every row text-only whatever its
		// image.
		if ((Managers.getPrefManager().getViewType() == 2) || (! Managers.getPrefManager().shouldShowPic())) {
			return 0;
		}
		final JItemFilmTheater theater = (JItemFilmTheater) getItem(position);
		// An image counts only when it is non-empty and not the literal "null" string; for example
		// an image of "null" gives type 0.
		if ((! TextUtils.isEmpty(theater.getImage())) && (! theater.getImage().equals("null"))) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Two types make the ListView recycle rows only within the same type.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JItemFilmTheater theater = (JItemFilmTheater) getItem(position);
		return bindView(position, convertView, theater);
	}

	private View bindView(int position, View convertView, JItemFilmTheater theater) {
		final int type = getItemViewType(position);
		ScheduleViewHolder holder;
		if (convertView==null) {
			final LayoutInflater inflater =
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_filmschedule_item, null);
			holder = new ScheduleViewHolder();
			holder.titleView = (JTextView) convertView.findViewById(R.id.txtTitle);
			holder.scheduleView = (JTextView) convertView.findViewById(R.id.txtSchedule);
			holder.theaterImage = (ImageView) convertView.findViewById(R.id.imgTheaterPic);
			holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.imgLayout);
			convertView.setTag(holder);
		} else {
			holder = (ScheduleViewHolder)convertView.getTag();
		}

		// Visibility is set on every bind, since a row of either type may be reused.
		holder.imageLayout.setVisibility((type == 0) ? View.GONE : View.VISIBLE);
		holder.titleView.setText(theater.getName());
		holder.scheduleView.setText(theater.getSchedule());
		// The normal font is applied on each bind, so recycled rows always use it.
		holder.titleView.setFont(context, FontManager.getNormalFontName(context));

		// Images load only for type 1; a type-0 row keeps whatever image it had, but it stays
		// hidden.
		if (type==1) {
			ImageLoader.loadImage(context, theater.getImage(), holder.theaterImage, ImageLoader.ImageType.KArticleList);
		}

		return convertView;
	}

	private class ScheduleViewHolder {
		JTextView titleView;
		JTextView scheduleView;
		ImageView theaterImage;
		RelativeLayout imageLayout;
	}
}
