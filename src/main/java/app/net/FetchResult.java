/*
 * Immutable pair of an HTTP status code and a body whose type follows the requested read mode.
 * Callers check the status and the body's type before casting.
 */
package app.net;

/**
 * One HTTP answer: the status code (-1 when no answer came) and the body, a String or byte[]
 * (null on failure).
 */
public final class FetchResult {
    public final int statusCode;
    public final Object body;

    public FetchResult(int statusCode, Object body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
