package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage (a push service: plain stand-in): a message from its
 * sender with its data map and, when it has one, its notification fields.
 */
public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Gives back the map as it was passed, null included, whereas Firebase's getData builds the
     * map from the message and gives an empty one rather than null.
     */
    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;
        private final String icon;
        private final String sound;
        private final String tag;
        private final String clickAction;

        public Notification(String title, String body, String icon, String sound, String tag, String clickAction) {
            this.title = title;
            this.body = body;
            this.icon = icon;
            this.sound = sound;
            this.tag = tag;
            this.clickAction = clickAction;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getIcon() {
            return icon;
        }

        public String getSound() {
            return sound;
        }

        public String getTag() {
            return tag;
        }

        public String getClickAction() {
            return clickAction;
        }
    }
}
