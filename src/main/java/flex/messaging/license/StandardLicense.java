package flex.messaging.license;

import flex.messaging.VersionInfo;

/**
 * The default implemenation of a Flex Data Services license interface. This license
 * decodes a license string and determines whether the server is valid and
 * under what edition.
 * 
 * @exclude
 */
public final class StandardLicense implements License
{  
    private static final int TRIAL_EDITION = 0;
    private static final int DEVELOPER_EDITION = 1;
    private static final int ENTERPRISE_EDITION = 2;
    private static final int STANDARD_EDITION = 3;
    
    private int edition = DEVELOPER_EDITION; // Default to developer edition
    private String warningMessage;
    private AsnDecoder decoder;
    
    /**
     * Creates a new license instance. Decodes the license and sets the edition.
     * 
     * @param key the license string to decode
     * @param betaRelease <code>true</code> if this is a beta release; otherwise, <code>false</code>
     */
    public StandardLicense(String key, boolean betaRelease)
    {
        decoder = new AsnDecoder(key, betaRelease);
        // The edition is fixed here, and later calls to the edition checks never re-read the
        // decoder.
        setEdition();
    }
    
    /* (non-Javadoc)
     * @see flex.messaging.license.License#isTrial()
     */
    public boolean isTrial()
    {
        return decoder.isTrial();
    }
    
    /* (non-Javadoc)
     * @see flex.messaging.license.License#isValid()
     */
    public boolean isValid()
    {
        return decoder.isValid();
    }
    
    /* (non-Javadoc)
     * @see flex.messaging.license.License#getEdition()
     */
    public String getEdition()
    {
        StringBuffer s = new StringBuffer(VersionInfo.buildMessage());
        if (edition == TRIAL_EDITION)
            s.append(" Trial Enterprise License");
        else if (edition == DEVELOPER_EDITION)
            s.append(" Developer License");
        else if (edition == ENTERPRISE_EDITION)
            s.append(" Enterprise License");
        else if (edition == STANDARD_EDITION)
            s.append(" Standard License");
        else
            s.append(" Developer License");
        
        // The education suffix is added whatever the edition, even for an invalid key.
        if (decoder.isEducation())
        {
            s.append(" (Education)");
        }
        
        return s.toString();       
    }
    
    
    /**
     * Order matters: an invalid key is always developer even if the decoder reports trial, and
     * trial wins over standard and enterprise, then standard over enterprise.
     */
    void setEdition()
    {
        if (!decoder.isValid())
        {
            edition = DEVELOPER_EDITION;
        }
        else if (decoder.isTrial())
        {
            edition = TRIAL_EDITION;
        }
        else if (decoder.isStandard() )
        {
            edition = STANDARD_EDITION;
        }
        else if (decoder.isEnterprise())
        {
            edition = ENTERPRISE_EDITION;
        }        
        else
        {
            edition = DEVELOPER_EDITION;
        }
           
    }
    
    /**
     * Returns the warning message.
     * 
     * @return the last warning message
     */
    public String getLastWarningMessage()
    {
        return warningMessage;
    }

    /* (non-Javadoc)
     * @see flex.messaging.license.License#isPDFGenerationEnabled()
     */
    public boolean isPDFGenerationEnabled()
    {
        return enableEnterpriseFeatures();
    }
    
    
    public boolean isDeveloper()
    {
        return (edition == DEVELOPER_EDITION) ? true : false;
    }
    
    public boolean isStandard()
    {
        return (edition == STANDARD_EDITION) ? true : false;
    }
    
    public boolean isEnterprise()
    {
         // Trial editions also count as enterprise here.
         return enableEnterpriseFeatures(); 
    }
    
    
    /**
     * Uses the edition from setEdition, so it is false for an invalid key, whereas isTrial asks
     * the decoder directly.
     */
    public boolean isTrail()
    {
        return (edition == TRIAL_EDITION) ? true : false;
    }
    
    
    /**
     * True only for the enterprise and trial editions, so standard and developer both get false.
     */
    private boolean enableEnterpriseFeatures()
    {
        boolean enable = true;
        if (edition != ENTERPRISE_EDITION &&  edition != TRIAL_EDITION)
        { 
            enable = false;
        }
        return enable;
    
    }
    


}
