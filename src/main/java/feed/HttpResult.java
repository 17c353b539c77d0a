/*
 * An immutable pair of response body and HTTP status that a feed request hands back to its caller.
 */
package feed;

/** A response of the notification backend: the body (empty unless the status is 200) and the status. */
public final class HttpResult {
    public final String body;
    public final int status;

    public HttpResult(String body, int status) {
        this.body = body;
        this.status = status;
    }
}
