/*
 * Lists files by name. The adapter keeps its own file list instead of the ArrayAdapter's storage,
 * so count, item lookup and view binding are all overridden to read that list. setFiles replaces
 * the whole list and refreshes the view.
 */
package id.co.quavinia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import technology.mainspring.babenews.R;

/**
 * Adapter listing files by name.
 */
public class DirectoryAdapter extends ArrayAdapter {
	/**
	 * The superclass is given no items, so all reads go through this list.
	 */
	private final List<File> files;

	public DirectoryAdapter(Context context, int resource) {
		super(context, resource);
		this.files = new ArrayList<File>();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return getFileAt(position);
	}

	public File getFileAt(int index) {
		return files.get(index);
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		DirectoryViewHolder holder;
		if (convertView == null) {
			final LayoutInflater inflater =
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_directory, null);
			holder = new DirectoryViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
			convertView.setTag(holder);
		} else {
			holder = (DirectoryViewHolder) convertView.getTag();
		}

		final File file = files.get(position);
		holder.nameView.setText(file.getName());

		return convertView;
	}

	public void setFiles(List<File> files) {
		this.files.clear();
		// Items are copied in, so later changes to the caller's list show only after another
		// setFiles call.
		this.files.addAll(files);
		notifyDataSetChanged();
	}

	static class DirectoryViewHolder {
		TextView nameView;
	}
}
