/*
 * Inflates the welcome layout and wires its button to open the navigation-selection activity.
 */
package com.welvara.hotspot.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvara.hotspot.R;
import com.welvara.hotspot.ui.activity.NavigationSelectionActivity;

/**
 * First-run screen: a welcome text and a button that starts the configuration.
 */
public class GetStartedFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passes false because the fragment manager attaches the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_get_started, container, false);
        view.findViewById(R.id.get_started_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity is not finished here, so Back from the new screen returns
                // to this one.
                startActivity(new Intent(getActivity(), NavigationSelectionActivity.class));
            }
        });
        return view;
    }
}
