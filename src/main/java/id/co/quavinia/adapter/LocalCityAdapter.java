/*
 * Builds a sectioned city list for a ListView, inserting a title row with a city's first letter
 * ahead of each run of cities sharing that letter. The constructor copies the cities, derives the
 * distinct letters, and then derives a flat row list from both. getView, getItemViewType, getCount
 * and getCity all work through that row list. setCities rebuilds all three lists in place before
 * notifying the view.
 */
package id.co.quavinia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import id.co.quavinia.core.JItemLocalCity;
import id.co.quavinia.ui.component.JTextView;

import java.util.ArrayList;
import java.util.List;

import technology.mainspring.babenews.R;

public class LocalCityAdapter extends ArrayAdapter<JItemLocalCity> {

    /**
     * Own copy of the cities; the index of a CITY row points into this list.
     */
    private final List<JItemLocalCity> cities;
    /**
     * Distinct first letters in order of first appearance; the index of a SECTION_TITLE row points
     * into this list.
     */
    private final List<String> sectionTitles;
    private final List<Row> rows;

    public LocalCityAdapter(Context context, int resource, List<JItemLocalCity> cities) {
        super(context, resource, cities);
        // Copied, so later changes to the caller's list do not shift the rows.
        this.cities = new ArrayList<>(cities);
        this.sectionTitles = buildSectionTitles(this.cities);
        this.rows = buildRows(this.cities, this.sectionTitles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated for every row; convertView is never reused.
        if(rows.get(position).type == Row.SECTION_TITLE) {
            convertView = createSectionView(rows.get(position).index);
        } else if(rows.get(position).type == Row.CITY) {
            convertView = createCityView(rows.get(position).index);
        }

        return convertView;
    }

    @SuppressLint("InflateParams")
    private View createSectionView(int index) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_local_city_section, null);
        JTextView txtSection = (JTextView) view.findViewById(R.id.txtSection);

        txtSection.setText(sectionTitles.get(index));
        txtSection.applyTextScale();

        return view;
    }

    @SuppressLint("InflateParams")
    private View createCityView(int index) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_local_city, null);
        JTextView txtCity = (JTextView) view.findViewById(R.id.txtCity);

        txtCity.setText(cities.get(index).getTitle());
        txtCity.applyTextScale();

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for a section row and 1 for a city row.
        return rows.get(position).type;
    }

    @Override
    public int getCount() {
        // Counts section rows as well as cities, so a non-empty list always has more rows than
        // cities.
        return rows.size();
    }

    public void setCities(List<JItemLocalCity> cities) {
        this.cities.clear();
        this.sectionTitles.clear();
        this.rows.clear();

        // Order matters here: section titles are built from the cities, and rows need both of
        // them.
        this.cities.addAll(cities);
        this.sectionTitles.addAll(buildSectionTitles(this.cities));
        this.rows.addAll(buildRows(this.cities, this.sectionTitles));

        notifyDataSetChanged();
    }

    private List<String> buildSectionTitles(List<JItemLocalCity> cities) {
        List<String> sectionTitles = new ArrayList<>();

        for(int ix = 0; ix < cities.size(); ix++) {
            // charAt(0) requires every city title to be non-empty.
            String title = String.valueOf(cities.get(ix).getTitle().charAt(0));
            if(!sectionTitles.contains(title)) {
                sectionTitles.add(title);
            }
        }

        return sectionTitles;
    }

    // Inserts a section row before each run of cities sharing the same first letter.
    private List<Row> buildRows(List<JItemLocalCity> cities, List<String> sectionTitles) {
        List<Row> rows = new ArrayList<>();

        String currentTitle = "";
        int index = 0;
        int sectionIx = 0;

        for (int ix = 0; ix < cities.size(); ix++) {
            JItemLocalCity city = cities.get(ix);
            // Only compares against the previous city's letter, so a letter that reappears later
            // in the list gets another section row pointing at the same title.
            if (!String.valueOf(city.getTitle().charAt(0)).equals(currentTitle)) {
                currentTitle = String.valueOf(city.getTitle().charAt(0));
                sectionIx = sectionTitles.indexOf(currentTitle);

                rows.add(new Row(Row.SECTION_TITLE, sectionIx));
                index++;
            }

            // Example: "Bandung", "Bekasi", "Cirebon" give the rows section 0, city 0, city 1,
            // section 1, city 2.
            rows.add(new Row(Row.CITY, ix));
            index++;
        }

        return rows;
    }

    public JItemLocalCity getCity(int position) {
        return cities.get(rows.get(position).index);
    }

    /**
     * One entry of the flat list; index refers to sectionTitles for SECTION_TITLE rows and to
     * cities for CITY rows.
     */
    private static class Row {
        public static final int SECTION_TITLE = 0;
        public static final int CITY = 1;

        public final int type;
        public final int index;

        Row(int type, int index) {
            this.type = type;
            this.index = index;
        }
    }
}
