/*
 * An immutable record of one activity lifecycle step and the activity's name. It can only be made
 * through its Builder.
 */
package com.obdaro.android.mln.session;

/**
 * Posted on the services bus for each lifecycle step of an activity.
 */
public class ActivityEvent {
    public enum Action { CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED }

    private final Action mAction;
    private final String mActivityName;

    private ActivityEvent(Action action, String activityName) {
        mAction = action;
        mActivityName = activityName;
    }

    /**
     * Each call returns a fresh builder, so events built from separate calls share no state.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Action mAction;
        private String mActivityName;

        public Builder action(Action action) {
            mAction = action;
            return this;
        }

        public Builder activityName(String activityName) {
            mActivityName = activityName;
            return this;
        }

        /**
         * Values that were never set stay null, because build does not check them.
         */
        public ActivityEvent build() {
            return new ActivityEvent(mAction, mActivityName);
        }
    }
}
