/*
 * Holds a key and a value string, set once in the constructor, with no accessors.
 */
package app.ui;

public class StringPair {
    private String key;
    private String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
