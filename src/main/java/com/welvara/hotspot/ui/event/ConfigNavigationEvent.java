/*
 * Pairs the ConfigActivity page that sent it with a flag saying whether continuing is enabled;
 * both are set in the constructor and read through getters.
 */
package com.welvara.hotspot.ui.event;

import com.welvara.hotspot.ui.activity.ConfigActivity;

public class ConfigNavigationEvent {

    ConfigActivity.PAGE requester;
    boolean continueEnabled;

    public ConfigNavigationEvent(ConfigActivity.PAGE senderFragment, boolean continueEnabled) {
        this.requester = senderFragment;
        this.continueEnabled = continueEnabled;
    }

    public boolean isContinueEnabled() {
        return continueEnabled;
    }

    public ConfigActivity.PAGE getRequester() {
        return requester;
    }
}
