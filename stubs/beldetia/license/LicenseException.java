/*
 * Stand-in for the maker's beldetia.license.LicenseException (not available).
 */
package beldetia.license;

public class LicenseException extends RuntimeException {
    public LicenseException(String message) {
        super(message);
    }
}
