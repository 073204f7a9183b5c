/*
 * Checked exception carrying only a message that describes a parse failure.
 */
package query;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
