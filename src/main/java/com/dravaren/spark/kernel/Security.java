/*
 * Derives a device identifier and exports the system's trusted root certificates. The identifier
 * joins ANDROID_ID, a dot and Build.SERIAL when that can be read, then the caller's suffix, and
 * hashes the result to 32 lowercase hex digits with MD5. If hashing throws, the unhashed string is
 * returned instead. The certificate bundle holds every accepted issuer of the default X509 trust
 * managers, each in PEM form and separated by blank lines.
 */
package com.dravaren.spark.kernel;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Provides access to security functions
 */
public class Security {
    /**
     * Get a unique identifier for this device
     * @param context
     * @return the identifier
     */
    public static String getUniqueDeviceId(Context context) {
        return getUniqueDeviceId(context, "");
    }

    /**
     * Get a unique identifier for this device with an optional suffix
     * @param context
     * @param suffix
     * @return the identifier
     */
    public static String getUniqueDeviceId(Context context, String suffix) {

        // Salt device id
        String deviceid = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A null serial, from any reflection failure, drops both the dot and the serial part.
        String serial = getSerialNumber();
        if (serial != null) {
            deviceid += "." + serial;
        }
        deviceid += suffix;

        // md5 the result and return that
        try {
            deviceid = md5(deviceid);
        } catch (Exception e) {
            // ignore exception
        }

        return deviceid;
    }

    private static String getSerialNumber() {
        String serial;
        try {
            // The field is static, so get receives null for the instance.
            serial = (String) Build.class.getField("SERIAL").get(null);
        } catch (Exception e) {
            serial = null;
        }
        return serial;
    }

    private static String md5(String s) throws Exception {
        MessageDigest m = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, so for non-ASCII input the hash depends on
        // that encoding.
        m.update(s.getBytes());
        byte[] digest = m.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i=0; i<digest.length; i++) {
            // Masking with 0xFF stops sign extension: byte -1 would print as ffffffff, but masked
            // it prints as ff.
            String h = Integer.toHexString(0xFF & digest[i]);
            // Single-digit values are padded, so 0x0A becomes 0a and each of the 16 digest bytes
            // gives exactly two characters.
            if (h.length() == 1) {
                hexString.append("0");
            }
            hexString.append(h);
        }
        return hexString.toString();
    }

    /**
     * Gets the pem list of default system root certificates
     * @return the PEM bundle, or null on failure
     */
    public static String getRootCertificatesBundle() {
        String outValue = null;
        try {
            StringBuilder builder = new StringBuilder();

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    X509Certificate[] certs = ((X509TrustManager) tm).getAcceptedIssuers();
                    for (X509Certificate cert : certs){
                        builder.append(convertToPem(cert));
                        builder.append("\n\n");
                    }
                }
            }

            // This is assigned only after every certificate is encoded, so any exception returns
            // null rather than a partial bundle.
            outValue = builder.toString();
        }
        catch(Exception e) {
            // ignore exception
        }
        return outValue;
    }

    private static String convertToPem(X509Certificate cert) throws CertificateEncodingException {
        StringBuilder builder = new StringBuilder();
        builder.append("-----BEGIN CERTIFICATE-----\n");
        // Base64.DEFAULT wraps long lines and ends with a newline, which puts the END marker on
        // its own line.
        builder.append(Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT));
        builder.append("-----END CERTIFICATE-----");
        return builder.toString();
    }
}
