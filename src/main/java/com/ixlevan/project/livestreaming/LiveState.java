package com.ixlevan.project.livestreaming;

/**
 * The stream's state as reported to the page in onLiveStateChange.
 */
public enum LiveState {
    LiveStart("start"),
    LiveStop("stop"),
    LiveError("error");

    private final String state;

    LiveState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
