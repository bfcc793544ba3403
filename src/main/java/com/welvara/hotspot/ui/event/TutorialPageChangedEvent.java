/*
 * Holds one flag telling whether the tutorial page shown is the last.
 */
package com.welvara.hotspot.ui.event;

public class TutorialPageChangedEvent {
    boolean lastPage;

    public TutorialPageChangedEvent(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public boolean isLastPage() {
        return lastPage;
    }
}
