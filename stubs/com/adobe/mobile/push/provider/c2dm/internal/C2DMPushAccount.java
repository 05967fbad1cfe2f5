// Stand-in for a class of the outside mobile push library, which cannot be had; it opens no
// connection (see the class comment and the README's Stand-ins section).
package com.adobe.mobile.push.provider.c2dm.internal;

import com.adobe.mobile.push.Payload;

import java.util.logging.Logger;

/**
 * Stand-in for the Google Cloud to Device Messaging (C2DM) account of the outside mobile push
 * library (com.adobe.mobile.push), whose service can't be reached from here. It opens no
 * connection: each delivery is logged (logger "com.adobe.mobile.push.c2dm") with its registration
 * id and payload and answered as the account answers a delivered message, with the registration
 * id. An empty registration id is answered "INVALID_REGID".
 */
public class C2DMPushAccount
{
    private static final Logger LOG = Logger.getLogger("com.adobe.mobile.push.c2dm");

    private final String email;

    /**
     * @param email The Google account that sends.
     * @param password Its password.
     */
    public C2DMPushAccount(String email, String password)
    {
        this.email = email;
    }

    /**
     * Delivers a notification to a device.
     *
     * @return the registration id, or "INVALID_REGID" for an empty one
     */
    public String push(String registrationId, Payload payload)
    {
        if (registrationId == null || registrationId.trim().isEmpty())
        {
            LOG.info("C2DM refused registration id " + registrationId + ": INVALID_REGID");
            return "INVALID_REGID";
        }
        LOG.info("C2DM delivery from " + email + " to registration id " + registrationId + ": " + payload);
        return registrationId;
    }
}
