/*
 * Stand-in (stubs/) for the PL2303HXA driver library's exception, which no registry serves.
 */
package com.solmetra.android.usb.pl2303hxa;

public class PL2303Exception extends Exception {
    public PL2303Exception(String message) {
        super(message);
    }
}
