package com.welvara.hotspot.data.model;

/**
 * Event, used to provide ui callback, that dependency dialog should be shown
 */
public class ShowHotspotDependencyDialog {
}
