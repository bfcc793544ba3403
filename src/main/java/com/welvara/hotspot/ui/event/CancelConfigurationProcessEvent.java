/*
 * Carries no data; only its type matters, as a marker object.
 */
package com.welvara.hotspot.ui.event;

public class CancelConfigurationProcessEvent {
    public CancelConfigurationProcessEvent() {
    }
}
