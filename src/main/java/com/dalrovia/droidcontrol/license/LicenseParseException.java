/*
 * Checked exception carrying the underlying cause of a failed license parse.
 */
package com.dalrovia.droidcontrol.license;

class LicenseParseException extends Exception {

    LicenseParseException(Throwable throwable) {
        super(throwable);
    }

}
