/*
 * Lets the user pick one of two navigation styles, then hands the choice to ConfigActivity and
 * passes its result back to this activity's caller. The two selector views behave as a pair of
 * radio buttons: a tap on either one selects it, clears the other and enables the continue button.
 * Continue starts ConfigActivity for a result, sending NAV_1 if the first selector is selected and
 * NAV_2 otherwise. Any result other than cancelled is forwarded with setResult and closes this
 * screen. A cancel keeps the screen open so the user can choose again.
 */
package com.welvara.hotspot.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welvara.hotspot.R;
import com.welvara.hotspot.ui.NavigationStyle;
import com.welvara.hotspot.ui.view.FontTextView;

public class NavigationSelectionActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code that onActivityResult uses to recognise the ConfigActivity launch.
     */
    public final static int REQUEST_START_CONFIG = 1002;

    private View nav1Selector, nav2Selector;
    private View cancelButton, continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_selection);

        Toolbar toolbar = findViewById(R.id.toolbar);
        FontTextView toolbarTextView = toolbar.findViewById(R.id.toolbar_font_title);
        toolbarTextView.setText(R.string.toolbar_title_connection_process);

        toolbar.setLogo(R.drawable.logo_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        nav1Selector = findViewById(R.id.nav1_selector);
        nav2Selector = findViewById(R.id.nav2_selector);

        // Both selectors start out selected, so no single style is chosen yet; continue stays
        // disabled until onClick makes the pair exclusive.
        nav1Selector.setSelected(true);
        nav2Selector.setSelected(true);

        nav1Selector.setOnClickListener(this);
        nav2Selector.setOnClickListener(this);

        cancelButton = findViewById(R.id.btn_cancel);
        continueButton = findViewById(R.id.btn_continue);

        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled so a double tap cannot launch ConfigActivity twice. onActivityResult
                // enables it again while exactly one selector is selected.
                continueButton.setEnabled(false);
                Intent intent = new Intent(NavigationSelectionActivity.this, ConfigActivity.class);
                // Only the first selector's state is read here; continue is enabled only after
                // onClick has cleared one selector, so exactly one is selected at this point.
                intent.putExtra(ConfigActivity.EXTRA_NAVIGATION_STYLE,
                        (nav1Selector.isSelected() ? NavigationStyle.NAV_1 : NavigationStyle.NAV_2).getValue());
                startActivityForResult(intent, REQUEST_START_CONFIG);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                NavigationSelectionActivity.this.finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Any view other than nav1_selector counts as the second selector, since only the two
        // selectors register this listener.
        if (view.getId() == R.id.nav1_selector) {
            nav1Selector.setSelected(true);
            nav2Selector.setSelected(false);
        } else {
            nav1Selector.setSelected(false);
            nav2Selector.setSelected(true);
        }
        continueButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_START_CONFIG) {
            continueButton.setEnabled(nav1Selector.isSelected() != nav2Selector.isSelected());
            // A cancel from ConfigActivity leaves this screen open with the current choice; any
            // other result code is passed on, with its data, to this activity's caller.
            if (resultCode != RESULT_CANCELED) {
                setResult(resultCode, data);
                NavigationSelectionActivity.this.finish();
            }
        }
    }
}
