// Replaces com.google.android.gms.appindexing.Action (play-services-appindexing, see AppIndex.java):
// a schema.org action type on a Thing, with its status.
package com.google.android.gms.appindexing;

/**
 * Only stores the type, object and status, with no way to read them back; the Play services
 * Builder also extends Thing.Builder, while this one offers just setObject and setActionStatus.
 */
public class Action {
    private final String type;
    private final Thing object;
    private final String actionStatus;

    private Action(Builder builder) {
        this.type = builder.type;
        this.object = builder.object;
        this.actionStatus = builder.actionStatus;
    }

    public static class Builder {
        private final String type;
        private Thing object;
        private String actionStatus;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(Thing object) {
            this.object = object;
            return this;
        }

        public Builder setActionStatus(String actionStatus) {
            this.actionStatus = actionStatus;
            return this;
        }

        public Action build() {
            return new Action(this);
        }
    }
}
