/*
 * Stand-in for the maker's licence server (beldetia.license.LicenseHandler), which
 * cannot be had. It always refuses: no product, key, environment or date is licensed.
 */
package beldetia.license;

public class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    public boolean isLicensed(String product, String env) {
        return false;
    }

    public void checkLicense(String product, String env) throws LicenseException {
        throw new LicenseException("No valid license for " + product
                + ": this build carries a licence stand-in that refuses every start.");
    }
}
