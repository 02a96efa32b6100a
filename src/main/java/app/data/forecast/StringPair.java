/*
 * Mutable pair of strings, filled by the two-argument constructor or through its public fields.
 */
package app.data.forecast;

public class StringPair {
    public String first, second;

    public StringPair() {
    }

    public StringPair(String a, String b) {
        first = a;
        second = b;
    }

    public String toString() {
        return "";
    }
}
