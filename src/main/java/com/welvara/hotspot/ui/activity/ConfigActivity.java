/*
 * Runs the head-unit connection wizard as four pager pages, ordered by the PAGE enum, whose
 * ordinals double as pager positions. On a fresh launch it backs up the active head unit, clears
 * the repo and records whether the Wi-Fi hotspot was on; cancel, back and the cancel event put
 * both back. Page fragments post events on the application bus to enable the continue button for
 * their own page, and the adapter's switchPage moves forward one page or, from the last page,
 * finishes with RESULT_OK. Bus handlers run only between onStart and onStop.
 */
package com.welvara.hotspot.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.welvara.hotspot.HotspotApplication;
import com.welvara.hotspot.R;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.model.HeadUnit;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.data.repo.LogDao;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.ui.NavigationStyle;
import com.welvara.hotspot.ui.event.CancelConfigurationProcessEvent;
import com.welvara.hotspot.ui.event.ConfigNavigationEvent;
import com.welvara.hotspot.ui.event.TutorialPageChangedEvent;
import com.welvara.hotspot.ui.fragment.config.APClientListFragment;
import com.welvara.hotspot.ui.fragment.config.APConfigInfoFragment;
import com.welvara.hotspot.ui.fragment.config.BluetoothListFragment;
import com.welvara.hotspot.ui.fragment.config.ConfigSplashFragment;
import com.welvara.hotspot.ui.view.FontTextView;
import com.welvara.hotspot.ui.view.LockableViewPager;
import com.welvara.hotspot.utils.Utils;
import com.squareup.otto.Subscribe;

import me.relex.circleindicator.CircleIndicator;

public class ConfigActivity extends BaseActivity {

	public static final String BACKUP_CURRENT_CONFIG = "BACKUP_CURRENT_CONFIG";

	ConfigAdapter adapter;

	LockableViewPager pager;
	TextView continueBtn;
	TextView cancelBtn;

	HeadUnit backup;

	private CircleIndicator indicator;
	private WifiApManager wifiApManager;
	private boolean apEnabledOnInit = false;

	public static final String EXTRA_NAVIGATION_STYLE = "EXTRA_NAVIGATION_STYLE";
	private NavigationStyle navigationStyle = NavigationStyle.NAV_1;

	public enum PAGE {
		BLUETOOTH_ENABLED_SPLASH,
		BLUETOOTH_DEVICE_SELECTION,
		AP_CONFIG_INFO,
		AP_CLIENT_SELECTION
	}

	/**
	 * switchPage advances only while this is true.
	 */
	boolean pagerEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);

		HeadUnitRepo repo = new HeadUnitRepo(this);
		Bundle extras = getIntent().getExtras();
		// The backup defaults to on; only an explicit false for BACKUP_CURRENT_CONFIG skips it. On
		// recreation the repo holds the half-done unit, so the backup taken at launch is kept.
		if (savedInstanceState != null) {
			backup = (HeadUnit) savedInstanceState.getSerializable(BACKUP_CURRENT_CONFIG);
		} else if (extras != null && extras.containsKey(BACKUP_CURRENT_CONFIG)){
			boolean shouldBackup = extras.getBoolean(BACKUP_CURRENT_CONFIG, true);
			if (shouldBackup)
				backup = repo.getActiveHeadUnit();
		} else {
			backup = repo.getActiveHeadUnit();
		}
		if (extras != null) {
			// A missing extra reads as NAV_1, and an unknown value such as 3 makes getByValue
			// return null, which falls back to NAV_1; without any extras the field keeps its NAV_1
			// default.
			navigationStyle = NavigationStyle.getByValue(extras.getInt(EXTRA_NAVIGATION_STYLE, NavigationStyle.NAV_1.getValue()));
			if (navigationStyle == null) {
				navigationStyle = NavigationStyle.NAV_1;
			}
		}


		// This runs after the backup is read, so the active unit is saved before the repo is
		// emptied; on recreation the repo is kept so progress survives.
		if(savedInstanceState == null) repo.clear();

		pager = findViewById(R.id.config_activity_view_pager);

		Toolbar toolbar = findViewById(R.id.toolbar);
		FontTextView toolbarTitle = toolbar.findViewById(R.id.toolbar_font_title);
		toolbarTitle.setText(R.string.toolbar_title_connection_process);
		toolbar.setLogo(R.drawable.logo_toolbar);
		toolbar.setTitle("");

		setSupportActionBar(toolbar);

		adapter = new ConfigAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);

		continueBtn = findViewById(R.id.btn_continue);
		continueBtn.setText(R.string.skip);
		continueBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The requester is always the page on screen, so switchPage's ordinal check passes
				// for taps on this button.
				adapter.switchPage(PAGE.values()[pager.getCurrentItem()]);
			}
		});
		// On a first configuration the splash page cannot be skipped until a page change or a
		// navigation event enables the button.
		if (PreferencesHelper.isFirstConfiguration(this)) {
			continueBtn.setEnabled(false);
		}
		cancelBtn = findViewById(R.id.btn_cancel_config);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				restoreHU();
				setResult(RESULT_CANCELED);
				restoreInterfacesState();
				finish();
			}
		});
		indicator = findViewById(R.id.config_circle_indicator);
		indicator.setViewPager(pager);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Every page change re-enables the button, and each page except the splash then
				// disables it again until its fragment posts a ConfigNavigationEvent.
				PAGE page = PAGE.values()[position];
				continueBtn.setEnabled(true);
				switch (page) {
					case BLUETOOTH_DEVICE_SELECTION:
						continueBtn.setText(R.string.label_next_step);
						continueBtn.setEnabled(false);
						break;
					case AP_CLIENT_SELECTION:
						continueBtn.setEnabled(false);
						continueBtn.setText(R.string.label_finish);
						break;
					case AP_CONFIG_INFO:
						continueBtn.setEnabled(false);
						break;
					default:
						continueBtn.setText(R.string.label_next_step);
				}
				indicator.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		wifiApManager = new WifiApManager(this);
		// The hotspot state is read from the device only on first creation; after recreation the
		// saved flag is used, so a hotspot that the wizard switched on is not mistaken for the
		// starting state.
		apEnabledOnInit = savedInstanceState != null ? savedInstanceState.getBoolean("apEnabledOnInit")
				: wifiApManager.isWifiApEnabled();
		LogDao.add(this, AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_CONFIG_START);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept in the saved state so that restoreHU can still restore the launch-time unit after
		// the activity is recreated.
		outState.putSerializable(BACKUP_CURRENT_CONFIG, backup);
		outState.putBoolean("apEnabledOnInit", apEnabledOnInit);
	}

	private void restoreHU() {
		HeadUnitRepo repo = new HeadUnitRepo(this);
		repo.clear();
		// The repo is cleared first, so anything the wizard saved is discarded; the backup is
		// written only if one exists, otherwise the repo stays empty.
		if(backup != null && repo.getActiveHeadUnit() == null) {
			repo.save(backup, this);
		}
	}




	@Override
	protected void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop means fragment events arriving while the
		// screen is stopped are not handled.
		HotspotApplication.getInstance().getBus().register(this);
	}

	@Override
	protected void onStop() {
		HotspotApplication.getInstance().getBus().unregister(this);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		restoreHU();
		restoreInterfacesState();
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// Every finish() call, whether from completion, cancel or the cancel event, checks the
		// result: for example, a cancel that restored a configured backup still clears the
		// first-configuration flag.
		if (Utils.isHUConfigured(this)) {
			PreferencesHelper.setFirstConfiguration(this, false);
			PreferencesHelper.setAskForReconfiguration(this, true);
		}
		super.finish();
	}

	@Subscribe
	public void onConfigNavigationEvent(ConfigNavigationEvent event) {
		// Events from a page that is not on screen are ignored, so an off-screen fragment cannot
		// enable the button for another page.
		if (pager.getCurrentItem() == event.getRequester().ordinal()) {
			continueBtn.setEnabled(event.isContinueEnabled());
		}
	}

	@Subscribe
	public void onConfigCancelled(CancelConfigurationProcessEvent event) {
		restoreHU();
		setResult(RESULT_CANCELED);
		restoreInterfacesState();
		finish();
	}

	public void restoreInterfacesState() {
		// The hotspot is toggled only when its state differs from launch: for example, off at
		// launch and on now leads to disableAP.
		if (wifiApManager.isWifiApEnabled() != apEnabledOnInit) {
			if (apEnabledOnInit) {
				Utils.enableAP(ConfigActivity.this);
			} else {
				Utils.disableAP(ConfigActivity.this);
			}
		}
	}

	@Subscribe
	public void onTutorialPageChanged(TutorialPageChangedEvent event) {
		if (continueBtn != null) {
			// The button reads next step on the last tutorial page and skip on any other page.
			continueBtn.setText(event.isLastPage() ? R.string.label_next_step : R.string.skip);
		}
	}

	/**
	 * Builds the page fragments and moves the wizard forward; fragments are created per position
	 * and may be destroyed and rebuilt by the state adapter.
	 */
	class ConfigAdapter extends FragmentStatePagerAdapter {

		public ConfigAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The position indexes PAGE.values(), and only the splash and AP info pages receive
			// the navigation style.
			PAGE page = PAGE.values()[position];
			switch (page) {
				case BLUETOOTH_DEVICE_SELECTION: return new BluetoothListFragment();
				case AP_CONFIG_INFO: return APConfigInfoFragment.newInstance(navigationStyle);
				case AP_CLIENT_SELECTION: return new APClientListFragment();
				case BLUETOOTH_ENABLED_SPLASH: return ConfigSplashFragment.newInstance(navigationStyle);
			}
			return null;
		}

		public void switchPage(PAGE requester){
			// A request is ignored unless it comes from the page on screen, so repeated or stale
			// requests cannot skip pages.
			if(pagerEnabled && pager.getCurrentItem() == requester.ordinal()){

				if(requester == PAGE.AP_CLIENT_SELECTION) {
					LogDao.add(ConfigActivity.this, AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_CONFIG_FINISHED);
					setResult(RESULT_OK);
					finish();
				}
				else {
					// For example, BLUETOOTH_DEVICE_SELECTION (ordinal 1) moves to AP_CONFIG_INFO
					// (position 2).
					int nextPageIdx = requester.ordinal() + 1;
					if(nextPageIdx < adapter.getCount())
						pager.setCurrentItem(nextPageIdx);
				}
			}
		}

		@Override
		public int getCount() {
			return PAGE.values().length;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager treat every fragment as changed on
			// notifyDataSetChanged, so the fragments are rebuilt instead of reused.
			return FragmentStatePagerAdapter.POSITION_NONE;
		}
	}
}
