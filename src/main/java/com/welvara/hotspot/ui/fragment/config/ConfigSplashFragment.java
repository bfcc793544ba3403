/*
 * Shows a four-page swipeable tutorial whose images, captions and highlight positions depend on a
 * navigation style passed in the fragment arguments. newInstance stores the style as an int, and
 * onCreate turns it back into a NavigationStyle. That must happen before onCreateView builds the
 * pager adapter, because the adapter reads mNavigationStyle in its constructor and in getItem.
 * Previous and next arrows and a circle indicator follow the pager, and each page selection posts
 * a TutorialPageChangedEvent telling whether the last page is showing. A TintAnimator on the two
 * arrows runs only while the fragment is started and visible.
 */
package com.welvara.hotspot.ui.fragment.config;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvara.hotspot.HotspotApplication;
import com.welvara.hotspot.R;
import com.welvara.hotspot.ui.NavigationStyle;
import com.welvara.hotspot.ui.event.TutorialPageChangedEvent;
import com.welvara.hotspot.ui.fragment.BaseFragment;
import com.welvara.hotspot.ui.fragment.tutorial.ImageTutorialPage;
import com.welvara.hotspot.utils.TintAnimator;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

/**
 * Splash screen with featured working principles
 */

public class ConfigSplashFragment extends BaseFragment {
    /**
     * Argument key holding NavigationStyle.getValue() as an int.
     */
    private static final String EXTRA_NAVIGATION_STYLE = "EXTRA_NAVIGATION_STYLE";

    private CircleIndicator mIndicator;

    private ImageView mTutorialPrev;
    private ImageView mTutorialNext;

    private TintAnimator mTintAnimator;

    private ConfigSplashPagerAdapter mAdapter;

    /**
     * Used when there are no arguments, no stored style, or a stored value that resolves to null.
     */
    private NavigationStyle mNavigationStyle = NavigationStyle.NAV_1;

    private ViewPager mVp;

    /**
     * A null style leaves the key out of the bundle, so onCreate falls back to NAV_1.
     */
    public static ConfigSplashFragment newInstance(NavigationStyle style) {
        Bundle args = new Bundle();
        if (style != null) {
            args.putInt(EXTRA_NAVIGATION_STYLE, style.getValue());
        }
        ConfigSplashFragment fragment = new ConfigSplashFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The getInt default covers a missing key, and the null check below covers a stored
            // value that getByValue does not resolve.
            mNavigationStyle = NavigationStyle.getByValue(args.getInt(EXTRA_NAVIGATION_STYLE,
                    NavigationStyle.NAV_1.getValue()));
            if (mNavigationStyle == null) {
                mNavigationStyle = NavigationStyle.NAV_1;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_config_splash, null);
        mVp = v.findViewById(R.id.config_splash_view_pager);
        // The child fragment manager ties the page fragments to this fragment. The adapter must be
        // built after onCreate has set mNavigationStyle.
        mAdapter = new ConfigSplashPagerAdapter(getChildFragmentManager());
        mVp.setAdapter(mAdapter);
        mIndicator = v.findViewById(R.id.config_splash_circle_indicator);
        // The indicator is bound after setAdapter, so it is attached to a pager that already has
        // its pages.
        mIndicator.setViewPager(mVp);

        mTutorialNext = v.findViewById(R.id.button_tutorial_next);
        mTutorialNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentItem = mVp.getCurrentItem();
                // Moves forward only while a later page exists. With a count of 4, a click on
                // index 3 does nothing.
                if (currentItem + 1 < mVp.getAdapter().getCount()) {
                    mVp.setCurrentItem(currentItem + 1);
                }
            }
        });

        mTutorialPrev = v.findViewById(R.id.button_tutorial_prev);
        // Hidden at first because a new pager shows page 0. onPageSelected sets it after that.
        mTutorialPrev.setVisibility(View.INVISIBLE);
        mTutorialPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentItem = mVp.getCurrentItem();
                // Stops at index 0, so a click on the first page does nothing.
                if (currentItem - 1 >= 0) {
                    mVp.setCurrentItem(currentItem - 1);
                }
            }
        });
        mTintAnimator = new TintAnimator(getResources(), mTutorialPrev, mTutorialNext);
        mVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With a count of 4, position 0 hides the back arrow and position 3 hides the
                // forward arrow, because 3 < 3 is false. Pages 1 and 2 show both arrows.
                mTutorialPrev.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
                mTutorialNext.setVisibility(position < mVp.getAdapter().getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
                mIndicator.onPageSelected(position);
                if (mAdapter != null) {
                    // Posts true only on the final page, for example position 3 of 4. Every other
                    // page posts false.
                    HotspotApplication.getInstance().post(new TutorialPageChangedEvent(position == mAdapter.getCount() - 1));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On becoming visible, the last-page state for the current page is re-posted, so listeners
        // catch up without a page change, and the animator starts. It is stopped when the fragment
        // is hidden; before the view exists there is none, and onStart starts it.
        if (isVisibleToUser && mAdapter != null) {
            HotspotApplication.getInstance().post(new TutorialPageChangedEvent(mVp.getCurrentItem() == mAdapter.getCount() - 1));
            mTintAnimator.start();
        } else if (mTintAnimator != null) {
            mTintAnimator.stop();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts here only if the fragment is already visible. Otherwise setUserVisibleHint starts
        // the animator when the page is shown.
        if (isVisible()) {
            mTintAnimator.start();
        }
    }

    @Override
    public void onStop() {
        // Stops the animator before the superclass call, whether or not it was running.
        mTintAnimator.stop();
        super.onStop();
    }

    /**
     * Builds each page as a new ImageTutorialPage that is configured only through its arguments.
     * Every per-position array and the overlay list needs at least getCount() entries, or getItem
     * would index past their end.
     */
    class ConfigSplashPagerAdapter extends FragmentStatePagerAdapter {
        final int[] imagesNav1 = {
                R.drawable.splash_img_2_nav1,
                R.drawable.splash_img_3_nav1,
                R.drawable.splash_img_4_nav1,
                R.drawable.splash_img_5_nav1
        };
        final int[] imagesNav2 = {
                R.drawable.splash_img_2_nav2,
                R.drawable.splash_img_3_nav2,
                R.drawable.splash_img_4_nav2,
                R.drawable.splash_img_5_nav2
        };
        /**
         * One (x, y) pair per page, passed to the page's overlay, filled in the constructor for
         * the chosen style. A null entry means that page gets no overlay.
         */
        final ArrayList<Pair<Float, Float>> overlays = new ArrayList<>();
        final int[] textsNav1 = {
                R.string.tutorial_bt_2,
                R.string.tutorial_bt_3,
                R.string.tutorial_bt_4,
                R.string.tutorial_bt_5
        };
        final int[] textsNav2 = {
                R.string.tutorial_bt_2,
                R.string.tutorial_bt_3_nav2,
                R.string.tutorial_bt_4_nav2,
                R.string.tutorial_bt_5
        };

        public ConfigSplashPagerAdapter(FragmentManager fm) {
            super(fm);
            // The style is read at construction time, so a style change needs a new adapter.
            if (mNavigationStyle == NavigationStyle.NAV_1) {
                overlays.add(new Pair<>(.18F, .7F));
                overlays.add(new Pair<>(.49F, .34F));
                overlays.add(new Pair<>(.25F, .7F));
                // The last page has no overlay in either style.
                overlays.add(null);
            } else {
                overlays.add(new Pair<>(.76F, .32F));
                overlays.add(new Pair<>(.5F, .33F));
                overlays.add(new Pair<>(.47F, .74F));
                overlays.add(null);
            }
        }

        @Override
        public Fragment getItem(int position) {
            // The state pager adapter may call this again after discarding a page. Everything the
            // page needs therefore goes into its arguments.
            ImageTutorialPage fragment = new ImageTutorialPage();
            Bundle args = new Bundle();
            args.putInt(ImageTutorialPage.EXTRA_IMAGE_RESOURCE, mNavigationStyle == NavigationStyle.NAV_1
                    ? imagesNav1[position] : imagesNav2[position]);
            // For a null entry neither coordinate key is written, and ImageTutorialPage needs both
            // keys before it shows an overlay.
            if (overlays.get(position) != null) {
                args.putFloat(ImageTutorialPage.EXTRA_OVERLAY_POSX, overlays.get(position).first);
                args.putFloat(ImageTutorialPage.EXTRA_OVERLAY_POSY, overlays.get(position).second);
            }
            args.putInt(ImageTutorialPage.EXTRA_TEXT_RESOURCE, mNavigationStyle == NavigationStyle.NAV_1
                    ? textsNav1[position] : textsNav2[position]);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at four, which matches the length of both image arrays, both text arrays and
            // the overlay list.
            return 4;
        }
    }
}
