/*
 * Shows the strings in the "values" argument as a list. A chosen position is returned to the
 * screen held in the static backView: it is put into the same arguments Bundle as
 * "selected_item_index", and MainActivity is asked to launch that view. Positions listed in
 * "disabled_indexes" are drawn gray and disabled and cannot be chosen. onBack returns to backView
 * without a selection.
 */
package com.pelrevex.configuration.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.pelrevex.configuration.MainActivity;
import com.pelrevex.configuration.R;
import com.pelrevex.configuration.model.SelectorItem;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectorFragment extends ListFragment {

    /**
     * Shared by every instance, this is the screen launched on selection or back. While it is
     * null, clicks and onBack do nothing.
     */
    public static Views backView = null;

    private ArrayAdapter<SelectorItem> listAdapter;
    private ArrayList<SelectorItem> listItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drops any selection left from an earlier visit, so that returning through onBack does
        // not report a stale choice. The arguments must hold "values", or values.length fails.
        getArguments().remove("selected_item_index");
        final int[] disabledIndexes = getArguments().getIntArray("disabled_indexes");
        String[] values = getArguments().getStringArray("values");

        listItems.clear();
        for (int i = 0; i < values.length; i++) {
            listItems.add(new SelectorItem(values[i], i));
        }

        listAdapter = new ArrayAdapter<SelectorItem>(getActivity(), 0, listItems) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View ret = convertView;
                // A recycled row of a disabled entry would stay gray and disabled, so it is not
                // reused.
                if (ret == null || !ret.isEnabled()) {
                    ret = getActivity().getLayoutInflater().inflate(R.layout.selector_list_item, parent, false);
                }
                ((TextView)ret.findViewById(R.id.name)).setText(listItems.get(position).name);
                // binarySearch needs "disabled_indexes" sorted in ascending order. For {1, 3}, row
                // 3 is found and disabled, and row 2 is not.
                if (disabledIndexes != null && Arrays.binarySearch(disabledIndexes, position) >= 0) {
                    ret.setEnabled(false);
                    ((TextView)ret.findViewById(R.id.name)).setTextColor(Color.GRAY);
                }
                return ret;
            }

            /** Always reports non-empty, so the empty view is never shown. **/
            @Override
            public boolean isEmpty() {
                return false;
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is detached while the empty text and its size of 18 are set, then attached
        // again.
        setListAdapter(null);
        setEmptyText("");
        ((TextView)(getListView().getEmptyView())).setTextSize(18);
        setListAdapter(listAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public boolean onBack() {
        if (backView == null)
            return false;
        // Removes "value_label" before handing the arguments back, and returns true to report the
        // back press as handled.
        getArguments().remove("value_label");
        ((MainActivity)getActivity()).launchFragment(backView, getArguments());
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (backView == null) {
            return;
        }
        // getView marks disabled rows with setEnabled(false), so this check stops them from being
        // chosen.
        if (!v.isEnabled())
            return;
        getArguments().putInt("selected_item_index", position);
        ((MainActivity)getActivity()).launchFragment(backView, getArguments());
    }
}
