/*
 * Carries no data; ConnectionStateFragment.onUpdateUiEvent receives it from the Otto bus and
 * refreshes.
 */
package com.welvara.hotspot.ui.event;

public class UpdateUiEvent {

    public UpdateUiEvent() {
    }
}
