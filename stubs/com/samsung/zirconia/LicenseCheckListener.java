// Stand-in for Samsung's Zirconia licence library, which is not served: the listener it reports to.
package com.samsung.zirconia;

public interface LicenseCheckListener {
    void licenseCheckedAsValid();

    void licenseCheckedAsInvalid();
}
