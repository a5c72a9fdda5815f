/*
 * Stand-in for the maker's beldetia.license.Licensable (not available).
 */
package beldetia.license;

public interface Licensable {
    boolean isLicensed();

    void setLicenseEnvironment(String env);
}
