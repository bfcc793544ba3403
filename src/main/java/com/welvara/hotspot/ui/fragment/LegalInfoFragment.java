/*
 * Shows a static legal information screen inflated from a layout and enables the options menu for
 * it.
 */
package com.welvara.hotspot.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvara.hotspot.R;

public class LegalInfoFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_legal_info, null);
    }
}
