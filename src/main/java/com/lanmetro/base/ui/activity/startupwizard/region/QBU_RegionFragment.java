/*
 * Inflates the region radio group, checks the button that matches the region QCL_RegionUtil
 * reports now, and writes each later change back through it.
 */
package com.lanmetro.base.ui.activity.startupwizard.region;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;

/**
 * The service region: global or China (QCL_RegionUtil), saved as soon as it is chosen.
 */
public class QBU_RegionFragment extends Fragment {

    public QBU_RegionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qbu_region, container, false);
        RadioGroup regions = view.findViewById(R.id.qbu_region_group);
        // The button is checked before the listener is attached, so showing the page writes
        // nothing; only a tap by the user stores a region.
        regions.check(QCL_RegionUtil.isInChina(requireContext()) ? R.id.qbu_region_china : R.id.qbu_region_global);
        // Stores 1 for the China button and 0 for any other checked id, so the global button
        // writes 0.
        regions.setOnCheckedChangeListener((group, checkedId) ->
                QCL_RegionUtil.setCurrentSelectRegionToDB(requireContext(), checkedId == R.id.qbu_region_china ? 1 : 0));
        return view;
    }
}
