/*
 * Stand-in for the maker's beldetia.formats.MolFormatException (not available).
 */
package beldetia.formats;

public class MolFormatException extends java.io.IOException {
    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
