/*
 * An immutable value with one field per event attribute, set once in the constructor; nothing here
 * checks that the strings are non-null or that id and time are positive.
 */
package feed;

/** One event of the notification feed, as parsed from the backend's answer. */
public final class NotificationPayload {
    public final long id;
    public final String type;
    public final String title;
    public final String body;
    public final String url;
    public final String priority;
    public final long time;

    public NotificationPayload(long id, String type, String title, String body, String url, String priority, long time) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.body = body;
        this.url = url;
        this.priority = priority;
        this.time = time;
    }
}
