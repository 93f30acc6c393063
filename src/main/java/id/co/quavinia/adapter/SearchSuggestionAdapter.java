/*
 * Supplies search suggestions to a dropdown. Its Filter sends the typed text to
 * BabeRequestFactory.fetchUrl, reads a JSON "tags" array from the reply, and replaces the
 * adapter's items with those tags. Fetching happens in performFiltering and the list update in
 * publishResults. Both of these, like convertResultToString, skip their work once the hosting
 * activity is no longer alive. An optional listener is told whether each published search found
 * results.
 */
package id.co.quavinia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import id.co.a.a.http.Response2;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.util.PopupHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import technology.mainspring.babenews.R;

public class SearchSuggestionAdapter extends ArrayAdapter implements Filterable {
    private final List<String> items = new ArrayList<>();
    private final List<Integer> itemIds = new ArrayList<>();
    private final Context context;
    private final LayoutInflater inflater;
    private OnSearchResultListener listener;

    public SearchSuggestionAdapter(Context context) {
        super(context, -1);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setListener(OnSearchResultListener listener) {
        this.listener = listener;
    }

    @Override
    public Object getItem(int i) {
        return getItemText(i);
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    public String getItemText(int i) {
        return (String) super.getItem(i);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A fresh row is inflated on every call, using the parent for layout parameters without
        // attaching to it.
        View layout = inflater.inflate(R.layout.search_dropdown_item, viewGroup, false);

        TextView textView = (TextView) layout.findViewById(R.id.title);
        String item = getItemText(i);
        textView.setText(item);

        return layout;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(final CharSequence sequence) {
                FilterResults filterResults;
                // Checked before any network work, so a finished activity triggers no request.
                boolean activityAlive = PopupHelper.isActivityAlive(context);

                if (activityAlive) {
                    List<String> tags = new ArrayList<>();
                    // Queries of fewer than three characters give an empty result without any
                    // request: "ab" yields no tags, while "abc" triggers a fetch.
                    if (sequence != null && sequence.length() > 2) {
                        BabeRequestFactory factory = BabeRequestFactory.getInstance();
                        // performFiltering runs on the Filter's worker thread, so this blocking
                        // fetch does not hold up the UI thread.
                        Response2 response = factory.fetchUrl(getContext(), sequence.toString());

                        // The body bytes are decoded with the platform's default charset.
                        String payload = new String(response.getBody());
                        List<String> parsedTags = parseTags(payload);
                        // A reply that is not the expected JSON gives null, which is treated as no
                        // tags.
                        if (parsedTags != null) {
                            tags.addAll(parsedTags);
                        }
                    }

                    filterResults = new FilterResults();
                    filterResults.values = tags;
                    filterResults.count = tags.size();
                } else {
                    filterResults = new FilterResults();
                    // A dead activity gives a null result with count 0, which publishResults then
                    // ignores.
                    filterResults.values = null;
                    filterResults.count = 0;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence sequence, FilterResults filterResults) {
                boolean activityAlive = PopupHelper.isActivityAlive(context);

                try {
                    // publishResults runs on the UI thread, and the adapter is only changed if the
                    // activity is still alive.
                    if (activityAlive) {
                        // Old suggestions are cleared even when the new search found nothing.
                        clear();

                        if (filterResults.count > 0) {
                            for (int position = 0; position < filterResults.count; position++) {
                                add(((List<String>) filterResults.values).get(position).toString());
                            }

                            if (listener != null) {
                                listener.onResultsFound();
                            }
                        } else {
                            if (listener != null) {
                                listener.onNoResults();
                            }
                        }

                        notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public CharSequence convertResultToString(Object object) {
                boolean activityAlive = PopupHelper.isActivityAlive(context);

                if (activityAlive) {
                    // A null result becomes an empty string; results are already strings.
                    return object == null ? "" : (String) object;
                }

                return "";
            }
        };
    }

    /**
     * Returns each element of the "tags" array as a string, or null when the payload is not a JSON
     * object holding that array.
     */
    private List<String> parseTags(String payload) {
        List<String> items;
        try {
            items = new ArrayList<>();
            JSONObject jData = new JSONObject(payload);
            JSONArray jItems = jData.getJSONArray("tags");

            for (int ix = 0; ix < jItems.length(); ix++) {
                items.add(jItems.get(ix).toString());
            }
        } catch (JSONException e) {
            items = null;
        }

        return items;
    }

    /**
     * Called on the UI thread after each published search while the activity is alive.
     */
    public interface OnSearchResultListener {
        void onResultsFound();

        void onNoResults();
    }
}
