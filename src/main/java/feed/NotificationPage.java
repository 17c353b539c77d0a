/*
 * An immutable holder of one feed fetch. The constructor keeps the given lists as they are,
 * without copying, so later changes to those lists show through the page.
 */
package feed;

import java.util.ArrayList;

/** One page of the notification feed: new events, the ids read elsewhere, the next cursor and whether more follow. */
public final class NotificationPage {
    public final long cursor;
    public final ArrayList<NotificationPayload> notifications;
    public final ArrayList<Long> readIds;
    public final boolean hasMore;

    public NotificationPage(long cursor, ArrayList<NotificationPayload> notifications, ArrayList<Long> readIds, boolean hasMore) {
        this.cursor = cursor;
        this.notifications = notifications;
        this.readIds = readIds;
        this.hasMore = hasMore;
    }
}
