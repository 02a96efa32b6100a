/*
 * Mutable holder of two int values that callers read and write directly.
 */
package app.cache;

@SuppressWarnings("WeakerAccess")
public class IntPair {
    public int first;
    public int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
