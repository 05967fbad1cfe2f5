// Stand-in for a class of the outside mobile push library, which cannot be had; it opens no
// connection (see the class comment and the README's Stand-ins section).
package com.adobe.mobile.push.provider.apn.internal;

import com.adobe.mobile.push.Payload;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Stand-in for the Apple Push Notification (APN) account of the outside mobile push library
 * (com.adobe.mobile.push), whose gateway can't be reached from here. It loads the account's
 * PKCS#12 certificate as the real account does, but opens no connection: each delivery is logged
 * (logger "com.adobe.mobile.push.apn") with its device token and payload and answered as the
 * account answers a delivered message, with the device token. A token that is not an APN device
 * token (64 hexadecimal digits) is answered "INVALID_REGID".
 */
public class APNPushAccount
{
    private static final Logger LOG = Logger.getLogger("com.adobe.mobile.push.apn");

    /**
     * Settings of the connection to the gateway.
     */
    public static class ServiceSettings
    {
        public boolean useSandboxDestination;
        public String socksProxyHost;
        public int socksProxyPort;
        public int maxPoolConnections = 1;
        public long feedbackServiceCheckIntervalSeconds = 3600;
    }

    private final ServiceSettings settings;

    /**
     * @param certificate The PKCS#12 certificate of the account; the stream is closed.
     * @param password The password of the certificate.
     * @param settings The connection settings.
     * @throws IllegalArgumentException when the certificate can't be read with the password
     */
    public APNPushAccount(InputStream certificate, String password, ServiceSettings settings)
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(certificate, password.toCharArray());
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new IllegalArgumentException("Cannot read the APN certificate: " + e.getMessage(), e);
        }
        finally
        {
            try
            {
                certificate.close();
            }
            catch (IOException ignore)
            {
                // nothing more to do
            }
        }
        this.settings = settings;
    }

    /**
     * Delivers a notification to a device.
     *
     * @return the device token, or "INVALID_REGID" when the token is not an APN device token
     */
    public String push(String deviceToken, Payload payload)
    {
        if (deviceToken == null || !deviceToken.matches("[0-9a-fA-F]{64}"))
        {
            LOG.info("APN refused device token " + deviceToken + ": INVALID_REGID");
            return "INVALID_REGID";
        }
        LOG.info("APN delivery (" + (settings.useSandboxDestination ? "sandbox" : "production") + ") to device token "
                + deviceToken + ": " + payload);
        return deviceToken;
    }

    /**
     * Returns and forgets the devices the feedback service reported inactive. The stand-in reaches
     * no feedback service, so none are reported.
     */
    public Set<String> resetInactiveDevices()
    {
        return new HashSet<String>();
    }
}
