/*
 * Checked exception with a message and optional cause; OAWrStat throws it for invalid wrstat
 * parameters.
 */
package beldetia.clustering.backend.oa;

public class OAException extends Exception {

    public OAException(String message) {
        super(message);
    }

    public OAException(String message, Throwable cause) {
        super(message, cause);
    }
}
