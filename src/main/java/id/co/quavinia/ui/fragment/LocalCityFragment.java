/*
 * Shows the cities read from the local cache and passes a tapped city to the listener given to
 * newInstance. The cached text is parsed into a sorted list each time the view is created. The
 * adapter mixes section title rows with city rows, and only city rows reach the listener.
 */
package id.co.quavinia.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import id.co.quavinia.adapter.LocalCityAdapter;
import id.co.quavinia.core.JItemLocalCity;

import java.util.ArrayList;
import java.util.List;

import technology.mainspring.babenews.R;

/**
 * Local tab before a city is chosen: the cached city list, as SelectLocalCityActivity shows it,
 * handing the tapped city to the listener.
 */
public class LocalCityFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Held as a plain field rather than in the arguments, so a fragment created through its
     * no-argument constructor has no listener and the null check in onItemClick ignores taps.
     */
    private OnCitySelectedListener listener;
    private LocalCityAdapter cityAdapter;

    public static LocalCityFragment newInstance(OnCitySelectedListener listener) {
        LocalCityFragment fragment = new LocalCityFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_city, container, false);
        ListView cityList = (ListView) view.findViewById(R.id.rv_local_city_list);

        List<JItemLocalCity> cities = new ArrayList<>();
        // Both the cache and the parsed list belong to JItemLocalCity; this fragment only checks
        // whether the text is blank.
        String cachedCities = JItemLocalCity.loadCache(getActivity());
        // An empty or blank cache leaves the list empty instead of being parsed.
        if (!cachedCities.trim().equals("")) {
            cities = JItemLocalCity.parseSortedCities(cachedCities);
        }

        // The adapter is kept in a field because onItemClick asks it for view types and cities by
        // position.
        cityAdapter = new LocalCityAdapter(getActivity(), R.layout.list_local_city, cities);
        cityList.setAdapter(cityAdapter);
        cityList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only view type 1 rows are cities; section title rows ignore taps.
        if (cityAdapter.getItemViewType(position) == 1 && listener != null) {
            listener.onCitySelected(cityAdapter.getCity(position));
        }
    }

    @Override
    public void onDestroy() {
        // Dropping the listener here means no city is reported after the fragment is destroyed.
        listener = null;
        cityAdapter = null;
        super.onDestroy();
    }

    /**
     * Implemented by the host that passes itself to newInstance and receives the tapped city.
     */
    public interface OnCitySelectedListener {
        void onCitySelected(JItemLocalCity city);
    }
}
