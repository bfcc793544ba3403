package com.welvara.hotspot.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * Common parent of the app's screen fragments.
 */
public class BaseFragment extends Fragment {
}
