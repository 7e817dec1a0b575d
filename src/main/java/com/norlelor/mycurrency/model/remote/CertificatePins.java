package com.norlelor.mycurrency.model.remote;

import f.h_2;

/**
 * OKHTTP SSL certificate pinning.
 */
class CertificatePins {
    /**
     * Shared by every client that talks to the API host; connections whose chain matches none of
     * these pins are rejected.
     */
    final static h_2 certificatePinner;
    static {
        final h_2.a certBuilder = new h_2.a();

        // At least one pin must match the served chain, so rotate the host certificate only after
        // adding its new pin here.
        certBuilder.a("api-host.example", "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=");
        certBuilder.a("api-host.example", "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=");
        certBuilder.a("api-host.example", "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=");
        certBuilder.a("api-host.example", "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=");

        certificatePinner = certBuilder.a();
    }
}
