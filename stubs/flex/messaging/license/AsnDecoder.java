// Stand-in for the licence key decoder, which cannot be had; it refuses every key (see below).
package flex.messaging.license;

/**
 * Stand-in for the product's licence key decoder, whose key format is not available to this
 * project. It decodes nothing and refuses every key: no key is valid, none is a trial, standard,
 * enterprise or education key, so a {@link StandardLicense} built on it reports the Developer
 * edition.
 */
public class AsnDecoder
{
    /**
     * Takes a key and refuses it.
     * 
     * @param key the license key, which is not read
     * @param betaRelease whether the server is a beta release
     */
    public AsnDecoder(String key, boolean betaRelease)
    {
    }

    /**
     * Returns whether the key is valid.
     * 
     * @return always <code>false</code>: no key is accepted
     */
    public boolean isValid()
    {
        return false;
    }

    /**
     * Returns whether the key is a trial key.
     * 
     * @return always <code>false</code>
     */
    public boolean isTrial()
    {
        return false;
    }

    /**
     * Returns whether the key grants the standard edition.
     * 
     * @return always <code>false</code>
     */
    public boolean isStandard()
    {
        return false;
    }

    /**
     * Returns whether the key grants the enterprise edition.
     * 
     * @return always <code>false</code>
     */
    public boolean isEnterprise()
    {
        return false;
    }

    /**
     * Returns whether the key is an education key.
     * 
     * @return always <code>false</code>
     */
    public boolean isEducation()
    {
        return false;
    }
}
