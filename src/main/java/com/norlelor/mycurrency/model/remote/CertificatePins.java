/*
 * Builds one shared OkHttp certificate pinner, used by the clients in ApiKeyManager and
 * MyCurrencyApi. It accepts a connection to the API host only when the certificate chain matches
 * one of the listed SHA-256 public-key pins.
 */
package com.norlelor.mycurrency.model.remote;

import okhttp3.CertificatePinner;

/**
 * OKHTTP SSL certificate pinning.
 */
class CertificatePins {
    final static CertificatePinner certificatePinner;
    static {
        final CertificatePinner.Builder certBuilder = new CertificatePinner.Builder();

        certBuilder.add("api-host.example", "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=");
        certBuilder.add("api-host.example", "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=");
        certBuilder.add("api-host.example", "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=");
        certBuilder.add("api-host.example", "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=");

        certificatePinner = certBuilder.build();
    }
}
