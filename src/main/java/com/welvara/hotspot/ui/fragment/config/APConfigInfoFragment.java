/*
 * Shows a swipeable tutorial for setting up the hotspot on a head unit, and waits in the
 * background for the hotspot to get a client. Showing the page turns the access point on and
 * starts a ConnectionStateChecker. The checker polls once a second and posts a
 * ConfigNavigationEvent when a client appears or when its time budget runs out. The pager's arrows
 * and indicator follow the current page, and a TutorialPageChangedEvent reports whether the last
 * page is shown. The secondsWaited counter is shared by the fragment and every checker it starts
 * and is never reset between them, so the waiting budget adds up across restarts.
 */
package com.welvara.hotspot.ui.fragment.config;

import android.os.AsyncTask;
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
import com.welvara.hotspot.background.wifi.WIFI_AP_STATE;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.repo.LogDao;
import com.welvara.hotspot.ui.NavigationStyle;
import com.welvara.hotspot.ui.activity.ConfigActivity;
import com.welvara.hotspot.ui.event.ConfigNavigationEvent;
import com.welvara.hotspot.ui.event.TutorialPageChangedEvent;
import com.welvara.hotspot.ui.fragment.BaseFragment;
import com.welvara.hotspot.ui.fragment.tutorial.APConfigInfoPage;
import com.welvara.hotspot.ui.fragment.tutorial.ImageTutorialPage;
import com.welvara.hotspot.utils.TintAnimator;
import com.welvara.hotspot.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class APConfigInfoFragment extends BaseFragment {

    private static final String EXTRA_NAVIGATION_STYLE = "EXTRA_NAVIGATION_STYLE";

    private ConnectionStateChecker connectionStateChecker;

    private CircleIndicator indicator;
    private ViewPager vp;
    private APConfigPagerAdapter adapter;

    /**
     * Counts only seconds in which the access point was seen as active. It is not reset when a new
     * checker starts, so a restarted checker continues from where the cancelled one stopped.
     */
    int secondsWaited = 0;
    private NavigationStyle navigationStyle = NavigationStyle.NAV_1;
    private TintAnimator tintAnimator;
    private ImageView tutorialNext;
    private ImageView tutorialPrevious;

    /**
     * When the style is null no argument is stored, and onCreate keeps the NAV_1 default.
     */
    public static APConfigInfoFragment newInstance(NavigationStyle navigationStyle) {
        Bundle bundle = new Bundle();
        if (navigationStyle != null) {
            bundle.putInt(EXTRA_NAVIGATION_STYLE, navigationStyle.getValue());
        }

        APConfigInfoFragment toReturn = new APConfigInfoFragment();
        toReturn.setArguments(bundle);

        return toReturn;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A stored value that getByValue cannot map also falls back to NAV_1.
            navigationStyle = NavigationStyle.getByValue(bundle.getInt(EXTRA_NAVIGATION_STYLE, NavigationStyle.NAV_1.getValue()));
            if (navigationStyle == null) {
                navigationStyle = NavigationStyle.NAV_1;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View toReturn = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ap_config_info, null);
        // From Oreo on the hotspot is treated as not open, so the adapter keeps the two extra
        // password pages.
        boolean isOpen = Utils.isVersionOreo() ? false : Utils.isHotspotOpen(getActivity());

        vp = toReturn.findViewById(R.id.ap_config_view_pager);
        adapter = new APConfigPagerAdapter(getChildFragmentManager(), isOpen);
        vp.setAdapter(adapter);

        indicator = toReturn.findViewById(R.id.ap_config_circle_indicator);
        indicator.setViewPager(vp);

        tutorialNext = toReturn.findViewById(R.id.button_tutorial_next);
        tutorialNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next button stops at the last page and the previous button stops at page 0,
                // so neither can step out of range.
                int position = vp.getCurrentItem();
                position++;
                if (position < vp.getAdapter().getCount()) {
                    vp.setCurrentItem(position);
                }
            }
        });
        tutorialPrevious = toReturn.findViewById(R.id.button_tutorial_prev);
        // The pager starts at page 0, so there is nothing to go back to yet.
        tutorialPrevious.setVisibility(View.INVISIBLE);
        tutorialPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = vp.getCurrentItem();
                position--;
                if (position >= 0) {
                    vp.setCurrentItem(position);
                }
            }
        });
        tintAnimator = new TintAnimator(getResources(), tutorialPrevious, tutorialNext);

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each arrow is hidden at its end of the range; with 10 pages, for example,
                // position 9 hides next and position 0 hides previous.
                tutorialPrevious.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
                tutorialNext.setVisibility(position < vp.getAdapter().getCount() - 1 ? View.VISIBLE : View.INVISIBLE);

                indicator.onPageSelected(position);
                if (adapter != null) {
                    // Reports true only on the last page, for example position 9 when there are 10
                    // pages.
                    HotspotApplication.getInstance().post(new TutorialPageChangedEvent(position == adapter.getCount() - 1));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return toReturn;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Each time the page is shown, the access point is enabled again and a fresh checker
        // replaces any earlier one; hiding the page cancels the checker and stops the animator.
        if (isVisibleToUser) {
            LogDao.add(getActivity(), AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_CONFIG_PAGE3);
            Utils.enableAP(getActivity(), false);
            LogDao.add(getActivity(), AppLog.LOGTYPE.APP_ACTION, AppLog.APP_AP_ENABLED);
            if (connectionStateChecker != null) {
                connectionStateChecker.cancel(true);
            }
            connectionStateChecker = new ConnectionStateChecker();
            connectionStateChecker.execute();
            if (adapter != null) {
                // onPageSelected fires only when the page changes, so the last-page state of the
                // page already shown is posted again here.
                HotspotApplication.getInstance().post(new TutorialPageChangedEvent(vp.getCurrentItem() == adapter.getCount() - 1));
            }
            if (tintAnimator != null) {
                tintAnimator.start();
            }
        } else {
            if (connectionStateChecker != null) {
                connectionStateChecker.cancel(true);
            }
            if (tintAnimator != null) {
                tintAnimator.stop();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only a checker that was cancelled, for example by onStop, is restarted, and only while
        // the page is the one shown.
        if (connectionStateChecker != null  && connectionStateChecker.isCancelled() && getUserVisibleHint()) {
            connectionStateChecker = new ConnectionStateChecker();
            connectionStateChecker.execute();
        }
        // The animator is restarted only if the fragment is actually visible, which matches the
        // start and stop calls made from setUserVisibleHint.
        if (isVisible()) {
            tintAnimator.start();
        }
    }

    @Override
    public void onStop() {
        if (connectionStateChecker != null) {
            connectionStateChecker.cancel(true);
        }
        tintAnimator.stop();

        super.onStop();
    }

    @Override
    public void onDetach() {
        // Sets the counter to 178, two below the 180-second limit, so a checker that is still
        // running leaves its loop after at most two more active seconds.
        secondsWaited = 2 * 60 + 58;
        super.onDetach();
    }

    private class ConnectionStateChecker extends AsyncTask<Void, Void, Void> {

        /**
         * 3 × 60 = 180 seconds of active-AP time. Seconds spent waiting for the AP to come up are
         * not counted, so that wait has no limit.
         */
        private static final int MAX_TIME_TO_WAIT_SECONDS = 3 * 60;

        @Override
        protected Void doInBackground(Void... voids) {
            WifiApManager wifiManager = new WifiApManager(getActivity());
            boolean isActiveAP = false;
            while (secondsWaited < MAX_TIME_TO_WAIT_SECONDS && !isCancelled()) {
                // After the AP has been seen enabled once, this flag stays true for the rest of
                // the task, and the counting below goes on even if the AP later drops.
                if (!isActiveAP) {
                    isActiveAP = wifiManager.isWifiApEnabled();
                }
                if (isActiveAP) {
                    // A client ends the wait early. The task cancels itself, which interrupts its
                    // own thread, so the sleep below returns at once. The loop then exits, and the
                    // timeout post after it is skipped.
                    if (wifiManager.getClientListSync().size() > 0) {
                        HotspotApplication.getInstance().post(new ConfigNavigationEvent(ConfigActivity.PAGE.AP_CONFIG_INFO, true));
                        ConnectionStateChecker.this.cancel(true);
                    }
                    // The AP is re-enabled only when it is neither enabled nor already in the
                    // ENABLING state, and not once cancel or back has closed the wizard.
                    if (!wifiManager.isWifiApEnabled() && wifiManager.getWifiApState() != WIFI_AP_STATE.WIFI_AP_STATE_ENABLING
                            && !getActivity().isFinishing()) {
                        Utils.enableAP(getActivity(), false);
                        LogDao.add(getActivity(), AppLog.LOGTYPE.APP_ACTION, AppLog.APP_AP_ENABLED);
                    }
                    // Example: starting from 0, with the AP up and no client ever appearing, the
                    // loop runs 180 counted seconds before the timeout event is posted.
                    secondsWaited++;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Posted on timeout. A found client has been posted in the loop, which then cancels
            // the checker; a cancellation posts nothing.
            if (!isCancelled()) {
                HotspotApplication.getInstance().post(new ConfigNavigationEvent(ConfigActivity.PAGE.AP_CONFIG_INFO, true));
            }
            return null;
        }
    }

    /**
     * Builds the pages from two per-style arrays of nine images and a matching list of nine
     * overlay positions. The image index is fixed per step, so when pages are left out, page
     * positions and image indexes differ.
     */
    private class APConfigPagerAdapter extends FragmentStatePagerAdapter {

        final int[] imagesNav1 = {
                R.drawable.nav_style_1_tall,
                R.drawable.ap_config_step_1_nav1,
                R.drawable.ap_config_step_2_nav1,
                R.drawable.ap_config_step_3_nav1,
                R.drawable.ap_config_step_4_nav1,
                R.drawable.ap_config_step_5_nav1,
                R.drawable.ap_config_step_6_nav1,
                R.drawable.ap_config_step_7_nav1,
                R.drawable.ap_config_step_8_nav1};

        final int[] imagesNav2 = {
                R.drawable.nav_style_2_tall,
                R.drawable.ap_config_step_1_nav2,
                R.drawable.ap_config_step_2_nav2,
                R.drawable.ap_config_step_3_nav2,
                R.drawable.ap_config_step_4_nav2,
                R.drawable.ap_config_step_5_nav2,
                R.drawable.ap_config_step_6_nav2,
                R.drawable.ap_config_step_7_nav2,
                R.drawable.ap_config_step_8_nav2};

        List<TutorialPageObject> elements;
        /**
         * Holds one entry per image index, each an x and y value passed to the page as overlay
         * extras; a null entry means that image gets no overlay.
         */
        final ArrayList<Pair<Float, Float>> overlays = new ArrayList<>();

        public APConfigPagerAdapter(FragmentManager fm, boolean isOpen) {
            super(fm);

            if (navigationStyle == NavigationStyle.NAV_1) {
                overlays.add(new Pair<>(0.78f, 0.45f));
                overlays.add(new Pair<>(0.75f, 0.7f));
                overlays.add(new Pair<>(0.49f, 0.48f));
                overlays.add(null);
                overlays.add(null);
                overlays.add(new Pair<>(0.78f, 0.68f));
                overlays.add(null);
                overlays.add(new Pair<>(0.25f, 0.76f));
                overlays.add(null);
            } else {
                overlays.add(new Pair<>(0.78f, 0.45f));
                overlays.add(new Pair<>(0.37f, 0.63f));
                overlays.add(new Pair<>(0.49f, 0.38f));
                overlays.add(null);
                overlays.add(null);
                overlays.add(new Pair<>(0.80f, 0.76f));
                overlays.add(null);
                overlays.add(new Pair<>(0.24f, 0.76f));
                overlays.add(null);
            }

            // Page 0 carries only text and is rendered by APConfigInfoPage. With an open hotspot
            // the two password steps are left out, giving 8 pages instead of 10; tutorial_ap_8
            // then sits at position 5 with image 6.
            elements = new ArrayList<>();
            elements.add(new TutorialPageObject(R.string.tutorial_ap_1));
            elements.add(new TutorialPageObject(R.string.tutorial_ap_2, getImageResource(0), overlays.get(0)));
            elements.add(new TutorialPageObject(R.string.tutorial_ap_3, getImageResource(1), overlays.get(1)));
            elements.add(new TutorialPageObject(R.string.tutorial_ap_4, getImageResource(2), overlays.get(2)));
            elements.add(new TutorialPageObject(R.string.tutorial_ap_5, getImageResource(3)));
            if (!isOpen) {
                elements.add(new TutorialPageObject(R.string.tutorial_ap_6, getImageResource(4)));
                elements.add(new TutorialPageObject(R.string.tutorial_ap_7, getImageResource(5), overlays.get(5)));
            }
            elements.add(new TutorialPageObject(R.string.tutorial_ap_8, getImageResource(6)));
            elements.add(new TutorialPageObject(R.string.tutorial_ap_9, getImageResource(7), overlays.get(7)));
            elements.add(new TutorialPageObject(R.string.tutorial_ap_10, getImageResource(8)));

        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 is the info page and ignores its element; every other position becomes an
            // ImageTutorialPage configured through its arguments.
            if (position == 0) {
                return new APConfigInfoPage();
            } else {
                ImageTutorialPage page = new ImageTutorialPage();
                Bundle bundle = new Bundle();
                bundle.putInt(ImageTutorialPage.EXTRA_IMAGE_RESOURCE, elements.get(position).getImg());
                // Overlay extras are put only for elements that have an overlay; for example, the
                // page using image 3 gets none.
                if (elements.get(position).getOverlay() != null) {
                    bundle.putFloat(ImageTutorialPage.EXTRA_OVERLAY_POSX, elements.get(position).getOverlay().first);
                    bundle.putFloat(ImageTutorialPage.EXTRA_OVERLAY_POSY, elements.get(position).getOverlay().second);
                }
                bundle.putInt(ImageTutorialPage.EXTRA_TEXT_RESOURCE, elements.get(position).getText());
                page.setArguments(bundle);
                return page;
            }
        }

        @Override
        public int getCount() {
            return elements.size();
        }

        /**
         * Selects the image for step i from the array that matches the chosen navigation style.
         */
        private int getImageResource(int i) {
            return navigationStyle == NavigationStyle.NAV_1 ? imagesNav1[i] : imagesNav2[i];
        }

        public void update(boolean mustHideWiFiPassword) {
        }
    }
}
