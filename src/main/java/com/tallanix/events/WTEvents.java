package com.tallanix.events;

/**
 * Central place to put all Tallanix events into the system.
 * <p>
 * Define an Event class, all event should define with the suffix of
 * "Event"
 */
public class WTEvents {
    /**
     * Carries the count of new messages to subscribers; the value is kept exactly as passed in.
     */
    public static class NewMsgEvent {
        private long mNewMsgCount;

        public NewMsgEvent(long newMsgCount) {
            this.mNewMsgCount = newMsgCount;
        }

        public long GetNewMsgCount() {
            return this.mNewMsgCount;
        }
    }

    public static class LogoutEvent {
        public String username;
        /**
         * Returns this so the event can be created and given a username in one expression before
         * posting.
         */
        public LogoutEvent setUsername(String username) {
            this.username = username;
            return this;
        }
    }

    public static class LoginEvent {
        public String username;
        public LoginEvent setUsername(String username) {
            this.username = username;
            return this;
        }
    }
}
