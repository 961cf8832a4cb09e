// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message with its data map.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** Built as FCM's own: new RemoteMessage.Builder(to).setData(map).build(). */
public class RemoteMessage {

    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Builder {

        private final Map<String, String> data = new HashMap<>();

        /** The recipient changes nothing here. */
        public Builder(String to) {
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new HashMap<>(data));
        }
    }
}
