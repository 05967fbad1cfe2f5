package flex.messaging.ssl;

import flex.messaging.FlexContext;
import flex.messaging.config.ConfigurationException;
import flex.messaging.log.Log;
import flex.messaging.util.PasswordDeobfuscator;
import flex.messaging.util.SettingsReplaceUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 *  The <code>SSLContextBuilder</code> class provides a fully configurable way to
 *  generate a javax.net.ssl.SSLContext which encapsulates the security and transport
 *  protocol policy that can be utilized on server and client-side sockets.
 *  <p>
 *  The <code>setKeystore*</code> methods must be used to conifgure the JKS (default type) keystore 
 *  that houses the <code>PrivateKey</code> and its associated <code>X509Certificate</code> 
 *  chain that is utilized in the SSL negotiation. All of the keystore parameters must be 
 *  set if they differ from the defaults. Please note that the keystore is also used as the
 *  truststore if no <code>TrustStore</code> file is defined. Additionally, the keystore password,
 *  or its substitute password-file location must be provided.
 *  <p>
 *  The <code>setTrustStore*</code> methods should be used to to define the
 *  truststore that is used for verification checks on the peer certificate.
 *  <p>
 *  The <code>setClientAuth</code>, <code>setEnabledCipherSuites</code>, 
 *  <code>setProtocol</code>, and <code>setLogCategory</code> methods all refer
 *  to specific settings that are applied at socket creation time based on this policy context.
 *  <p>
 *  The <code>setPasswordDeobfuscator</code> method allows implementors to supply
 *  the <code>PasswordDeobfuscator</code> used for obfuscated passwords found 
 *  in SSL/TLS configuration files.
 *  <p>
 *  Implementation detail: The keystore<-->truststore relationship is currently
 *  handled as follows:
 *  <p>
 *  <ol>
 *  <li>If a truststore file was defined then it is loaded and used to
 *      initialize the TrustManagerFactory.</li>
 *  <li>If no truststore was defined then the keystore itself is used
 *      as the truststore.</li>
 *  </ol>
 */
public class SSLContextBuilder
{
    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    private static final String DEFAULT_KEY_STORE_TYPE = "JKS";
    private static final String DEFAULT_PROTOCOL = "TLS";
    /**
     * This caps the number of characters read from the keystore password file. Longer lines are
     * cut to this length.
     */
    private static final int MAX_KEYSTORE_PASSWORD_LENGTH = 100;
    
    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    //
    //--------------------------------------------------------------------------
    
    /**
     *  The value for the "clientAuth" policy setting where the client is
     *  NOT requested to authenticate itself via a client certificate.
     */
    public static final String CLIENT_AUTH_NONE = "none";
    
    /**
     *  The value for the "clientAuth" policy setting where the client is
     *  requested, but not required to authenticate itself via a client certificate.
     */
    public static final String CLIENT_AUTH_WANT = "want";
    
    /**
     *  The value for the "clientAuth" policy setting where the client is
     *  required to authenticate itself via a client certificate.
     */
    public static final String CLIENT_AUTH_NEED = "need";    

    //--------------------------------------------------------------------------
    //
    // Private Variables
    //
    //--------------------------------------------------------------------------

    private String algorithm   = KeyManagerFactory.getDefaultAlgorithm();  
    
    /**
     *  The keystore alias to use.
     */
    private String alias;
    /**
     * The defaults mean an unconfigured builder requests no client certificate, uses a JKS store
     * and the "TLS" protocol, and logs under "SSL".
     */
    private String clientAuth  = CLIENT_AUTH_NONE;
    private List<String> enabledCipherSuites = new ArrayList<String>();
    private String keyStoreFile;
    private String keyStoreType = DEFAULT_KEY_STORE_TYPE;
    /**
     * A directly configured password takes precedence over keyStorePasswordFile when both are set.
     */
    private String keyStorePassword;
    private String keyStorePasswordFile;
    private boolean keyStorePasswordObfuscated;
    private String logCategory = "SSL";
    private PasswordDeobfuscator deobfuscator;
    private String protocol = DEFAULT_PROTOCOL;
    private String trustStoreAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
    private String trustStoreFile;
    private String trustStorePassword;
    private boolean trustStorePasswordObfuscated;
    private String trustStoreType = DEFAULT_KEY_STORE_TYPE;
    
    //--------------------------------------------------------------------------
    //
    // Public API Variables
    //
    //--------------------------------------------------------------------------    
       
    /**
     *  Retrieves the KeyManagerFactory algorithm to use for the keystore.
     *  
     *  @return The KeyManagerFactory algorithm.
     */
    public String getAlgorithm()
    {
        return algorithm;
    }
    
    /**
     *  Sets the KeyManagerFactory algorithm to use for the keystore.
     *  
     *  @param value The algorithm to use.
     */
    public void setAlgorithm( String value )
    {
        algorithm = value;
    }
    
    /**
     *  Retrieves the alias to use for discerning the X.509 key from the key store. It is
     *  processed by the {@link ServerAliasX509ExtendedKeyManager} implementation.
     *  
     *  @return The alias to use in the key store.
     */
    public String getAlias()
    {
        return alias;
    }
    
    /**
     *  Sets the alias to use for discerning the X.509 key from the key store. It is
     *  processed by the {@link ServerAliasX509ExtendedKeyManager} implementation.
     *  
     *  @param value The alias to use in the key store.
     */
    public void setAlias( String value )
    {
        alias = value;
    }
    
    /**
     *  Retrieves the client authentication policy.
     *  <p>
     *  The default value is SSLContextBuilder#CLIENT_AUTH_NONE. If the master 
     *  configuration allows this to be changed to one of the other values then it should
     *  be done so here prior to the application of this policy.
     *  
     *  @return The client authentication policy.
     */
    public String getClientAuth()
    {
        return clientAuth;
    }
    
    /**
     *  Sets the client authentication policy.
     *  
     *  @param value Whether or not the client must authenticate itself to the identity server.
     */
    public void setClientAuth( String value )
    {
        // The comparison is exact and case-sensitive, so "NEED" is rejected with
        // IllegalArgumentException. A null value throws NullPointerException, because equals is
        // called on the argument.
        if( value.equals( CLIENT_AUTH_NONE ) ||
            value.equals( CLIENT_AUTH_WANT ) ||
            value.equals( CLIENT_AUTH_NEED ) )
        {
            clientAuth = value;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     *  Retrieves the list of enabled cipher suites to use.
     *  
     *  @return The list of enabled cipher suites to use.
     */
    public List<String> getEnabledCipherSuites()
    {
        return enabledCipherSuites;
    }

    /**
     *  Sets the list of enabled cipher suites to use.
     *  
     *  @param value A list of enable cipher suites to use for SSL key exchange.
     */
    public void setEnabledCipherSuites( List<String> value )
    {
        // The list reference is stored as given. Later changes made by the caller, or through
        // getEnabledCipherSuites, are seen by this builder.
        enabledCipherSuites = value;
    }
    
    /**
     *  Retrieves the JKS file that will provide the ability to store the PrivateKey
     *  and its associated certificate chain from this endpoint host.
     *  
     *  @return The file that provides access to the local endpoint host certificates.
     */  
    public String getKeyStoreFile()
    {
        return keyStoreFile;
    }
    
    /**
     *  Sets the required JKS keystore file that will provide the ability
     *  to store the PrivateKey and its associated certificate chain from this endpoint host.
     *  This can be a relative or absolute path, and may contain a {context} token.
     *  
     *  @param value The keyfile containing the endpoint certificates. 
     */   
    public void setKeyStoreFile( String value )
    {
        keyStoreFile = value;
    }
    
    /**
     *  Retrieves the JKS store type. The default value is "JKS".
     *  
     *  @return The type of the JKS store. The default value is "JKS".
     */
    public String getKeyStoreType()
    {
        return keyStoreType;
    }
    
    /**
     *  Sets the JKS store type. Default value is "JKS".
     * 
     *  @param value The type of the JKS store.
     */
    public void setKeyStoreType( String value )
    {
        keyStoreType = value;
    }
    
    /**
     *  Retrieves the associated password of the keystore.
     *  
     *  @return The associated password of the JKS keystore. This may be <code>null</code>.
     */
    public String getKeyStorePassword()
    {
        return keyStorePassword;
    }
    
    /**
     *  Sets the associated password to the keystore. This is of higher precedence than
     *  the {@link SSLContextBuilder#setKeyStorePasswordFile(String)} method.
     * 
     *  @param value The associated JKS keystore password.
     */
    public void setKeyStorePassword( String value )
    {
        keyStorePassword = value;
    }
    
    /**
     *  Retrieves the respective password file containing the password to the keystore. This file must 
     *  only contain a password on the first line along with any required carriage-return or
     *  newline characters. This is of lower precedence than
     *  {@link SSLContextBuilder#setKeyStorePassword(String)}.
     *  
     *  @return The password to the keystore file.
     */
    public String getKeyStorePasswordFile()
    {
        return keyStorePasswordFile;
    }
    
    /**
     *  Sets the password to the keystore in a separate file. This is of lower precedence
     *  than {@link SSLContextBuilder#setKeyStorePassword(String)}.
     *  
     *  @param value The password file.
     */
    public void setKeyStorePasswordFile( String value )
    {
        keyStorePasswordFile = value;
    }
    
    /**
     *  Used to denote whether or not the supplied keystore password is in obfuscated format.
     *  <p>
     *  By default this is "false" as it is assumed that the password will be in plain text.
     *  
     *  @return True if the keystore password is in obfuscated form.
     */
    public boolean isKeyStorePasswordObfuscated()
    {
        return keyStorePasswordObfuscated;
    }
    
    public void setKeyStorePasswordObfuscated( boolean value )
    {
        keyStorePasswordObfuscated = value;
    }
    
    /**
     *  Retrieves the logging category to use.
     *  <p>
     *  The default logging category is "SSL".
     *  
     *  @return The category used for logging.
     */
    public String getLogCategory()
    {
        return logCategory;
    }
    
    /**
     *  Sets the custom logging category to use (default is "SSL").
     *  
     *  @param value The custom logging category to use.
     */
    public void setLogCategory( String value )
    {
        logCategory = value;
    }
    
    /**
     *  Retrieves the decoder that will be used to de-obfuscate passwords
     *  in the SSL/TLS configuration settings.
     * 
     *  @return The deobfuscator for SSL/TLS configuration settings.
     */
    public PasswordDeobfuscator getPasswordDeobfuscator()
    {
        return deobfuscator;
    }
    
    /**
     *  Sets a new decoder that will be used to de-obfuscate passwords
     *  in the SSL/TLS configuration settings.
     * 
     *  @param value An implementation of the PasswordDeobfuscator type
     *         that will be used to de-obfuscate SSL/TLS password settings.
     */
    public void setPasswordDeobfuscator( PasswordDeobfuscator value )
    {
        deobfuscator = value;
    }
    
    /**
     *  Retrieves the SSL protocol to use. By default, this is "TLS".
     *  
     *  @return The SSL protocol to use.
     */
    public String getProtocol()
    {
        return protocol;
    }
    
    /**
     *  Sets the SSL protocol to use. By default, this is "TLS".
     *  
     *  @param value The SSL protocol to use.
     */
    public void setProtocol( String value )
    {
        protocol = value;
    }
    
    /**
     *  Retrieves the algorithm used to read the truststore.
     *  
     *  @return The algorithm used to read the truststore.
     */
    public String getTrustStoreAlgorithm()
    {
        return trustStoreAlgorithm;
    }
    
    /**
     *  Sets the algorithm used to read the truststore.
     *  
     *  @param value The algorithm used to read the truststore.
     */
    public void setTrustStoreAlgorithm( String value )
    {
        trustStoreAlgorithm = value;
    }
    
    /**
     *  Retrieves the JKS file used in the TrustManagerFactory that will
     *  allow for the certification verification of the remote SSL
     *  client/server. This may or may not be the same file as the JKS-backed keystore.
     * 
     *  @return The JKS file used in the TrustManagerFactory for certification verification.
     */
    public String getTrustStoreFile()
    {
        return trustStoreFile;
    }
    
    /**
     *  Sets the JKS file used in the TrustManagerFactory that will
     *  allow for the certification verification of the remote SSL
     *  client/server. This may or may not be the same file as the JKS-backed keystore.
     * 
     *  @param value The JKS file used in the TrustManagerFactory for certification verification.
     */
    public void setTrustStoreFile( String value )
    {
        this.trustStoreFile = value;
    }
    
    /**
     *  Retrieves the password to the JKS-backed trustStore.
     *  
     *  @return The password to the JKS-backed trustStore.
     */
    public String getTrustStorePassword()
    {
        return trustStorePassword;
    }
    
    /**
     *  Sets the password to the JKS-backed trustStore.
     *  
     *  @param value The password to the JKS-backed trustStore.
     */
    public void setTrustStorePassword( String value )
    {
        trustStorePassword = value;
    }
    
    /**
     *  Used to denote whether or not the supplied truststore password is in obfuscated format.
     *  <p>
     *  By default this is "false" as it is assumed that the password will be in plain text.
     *  
     *  @return True if the truststore password is in obfuscated form.
     */
    public boolean isTrustStorePasswordObfuscated()
    {
        return trustStorePasswordObfuscated;
    }
    
    /**
     *  Used to denote whether or not the supplied truststore password is in obfuscated format.
     *  <p>
     *  By default this is "false" as it is assumed that the password will be in plain text.
     *  
     *  @param value True if the truststore password is in obfuscated form.
     */
    public void setTrustStorePasswordObfuscated( boolean value )
    {
        trustStorePasswordObfuscated = value;
    }
    
    /**
     *  Retrieves the trustStore type. The default value is "JKS".
     *  
     *  @return The trustStore type.
     */
    public String getTrustStoreType()
    {
        return trustStoreType;
    }
    
    /**
     *  Sets the trustStore type. The default value is "JKS".
     *  
     *  @param value The trustStore type.
     */
    public void setTrustStoreType( String value )
    {
        trustStoreType = value;
    }
    
    //--------------------------------------------------------------------------
    //
    // Public API Methods
    //
    //--------------------------------------------------------------------------   
    
    /**
     *  Builds the SSL context that encapsulates the current SSL policy.
     *  
     *  @return The SSL context with the current SSL supportability.
     * 
     *  @throws ConfigurationException If the SSLContext can not be created.
     */
    public SSLContext buildSSLContext()
    {
        boolean destroyPasswordCharArrays = false;
        char[] password = null;
        char[] tsPassword = null;
        SSLContext sslContext = null;
        
        try
        {
            // Obtain the real (i.e. normalized, fully-qualified path to the keystore file.
            String resolvedKeyStoreFilePath = null;
            if( keyStoreFile != null )
            {
                resolvedKeyStoreFilePath = getRealPath( keyStoreFile );
                if( ( resolvedKeyStoreFilePath != null ) && Log.isDebug() )
                {
                    Log.getLogger( logCategory ).debug( "Resolved KeyStore file path to: " + resolvedKeyStoreFilePath );
                }
            }
            // This covers both an unset keystore file and a {context} path that could not be
            // resolved to a real path. Both cases report 13500.
            if( resolvedKeyStoreFilePath == null )
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage( 13500 );
                throw ce;
            }
            
            // Retrieve the keystore password for accessing the keystore file.
            String keyStorePasswordAsString;
            // A directly configured password always wins. The password file is read only when
            // keyStorePassword is null, and it is an error (13503) when neither is set.
            if( keyStorePassword != null )
            {
                keyStorePasswordAsString = keyStorePassword;
                if( Log.isDebug() )
                {
                    Log.getLogger( logCategory ).debug( "Using the configured KeyStore password; if a password file was defined it will be ignored." );
                }
            }
            else
            {
                if( keyStorePasswordFile != null )
                {
                    // The password file path may also contain the {context} token, and it is
                    // resolved in the same way as the keystore path.
                    String resolvedPasswordFilePath =  getRealPath( keyStorePasswordFile );
                    
                    BufferedReader reader = null;
                    try
                    {
                        reader = new BufferedReader( new FileReader( resolvedPasswordFilePath ) );
                        // Only the first line of the file is used, and anything after the first
                        // line break is ignored.
                        keyStorePasswordAsString = readLine( reader, MAX_KEYSTORE_PASSWORD_LENGTH );
                    }
                    catch( FileNotFoundException fnfe )
                    {
                        // FileNotFoundException is a subclass of IOException, so this handler must
                        // stay ahead of the general one. A missing file reports 13501, and any
                        // other read failure reports 13502.
                        ConfigurationException ce = new ConfigurationException();
                        ce.setMessage( 13501, new Object[]{ keyStorePasswordFile } );
                        ce.setRootCause( fnfe );
                        throw ce;
                    }
                    catch( IOException ioe )
                    {
                        ConfigurationException ce = new ConfigurationException();
                        ce.setMessage( 13502, new Object[]{ keyStorePasswordFile } );
                        ce.setRootCause( ioe );
                        throw ce;
                    }
                    finally
                    {
                        if( reader != null )
                        {
                            try
                            {
                                // A failure to close is ignored so that it cannot replace the
                                // password already read or the ConfigurationException being
                                // thrown.
                                reader.close();    
                            }
                            catch( IOException ignore )
                            {
                            }
                        }
                    }
                    
                    if( Log.isDebug() )
                    {
                        Log.getLogger( logCategory ).debug( "Using the KeyStore password file." );
                    }
                }
                else
                {
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage( 13503 );
                    throw ce;
                }
            }
            
            // This is null only when the password file's first line was empty. In that case
            // password stays null, and null is what reaches ks.load and kmf.init below.
            if( keyStorePasswordAsString != null )
            {
                if( keyStorePasswordObfuscated )
                {
                    if( deobfuscator == null )
                    {
                        ConfigurationException ce = new ConfigurationException();
                        ce.setMessage( 13504 );
                        throw ce;
                    }
                    password = deobfuscator.deobfuscate( keyStorePasswordAsString );
                    destroyPasswordCharArrays = true;
                    if( Log.isDebug() )
                    {
                        Log.getLogger( logCategory ).debug( "Processed obfuscated KeyStore password." );
                    }
                }
                else
                {
                    password = keyStorePasswordAsString.toCharArray();
                }
            }
            
            KeyStore ks;
            try
            {
                // An unknown store type fails here with 13505, naming the type, before the
                // keystore file is opened.
                ks = KeyStore.getInstance( keyStoreType );
            }
            catch( KeyStoreException kse )
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage( 13505, new Object[]{ keyStoreType } );
                ce.setRootCause( kse );
                throw ce;
            }
            
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream( resolvedKeyStoreFilePath );
                // Failures while loading are mapped by cause: I/O or a wrong password (13506), a
                // missing integrity algorithm (13507), or unreadable certificates (13508).
                ks.load( fis, password );
            }
            catch( IOException ioe )
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage( 13506 );
                ce.setRootCause( ioe );
                throw ce;
            }
            catch( NoSuchAlgorithmException nsae )
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage( 13507 );
                ce.setRootCause( nsae );
                throw ce;
            }
            catch( CertificateException ce )
            {
                ConfigurationException cex = new ConfigurationException();
                cex.setMessage( 13508 );
                cex.setRootCause( ce );
                throw cex;
            }
            finally
            {
                // The stream is closed on every path, and close errors are dropped so they do not
                // hide a load failure.
                if( fis != null )
                {
                    try
                    {
                        fis.close();
                    }
                    catch( IOException e ) {}
                }
            }
            
            KeyManagerFactory kmf;
            try
            {
                // The algorithm defaults to KeyManagerFactory.getDefaultAlgorithm(), and an
                // unsupported name reports 13509 with that name.
                kmf = KeyManagerFactory.getInstance( algorithm );
            }
            catch( NoSuchAlgorithmException nsae )
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage( 13509, new Object[]{ algorithm } );
                ce.setRootCause( nsae );
                throw ce;
            }
            
            // For JSSE: Initializes this factory with a source of certificate
            // authorities and related certificates and private keys.
            // The same KeyStore object (JKS) will also be used for lookup
            // as a "truststore" if none has been configured.

            try
            {
                // The same password that unlocked the store is used to recover the private keys.
                // Any key entry protected by a different password fails here with 13510.
                kmf.init( ks, password );
            }
            catch( UnrecoverableKeyException uke )
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage( 13510 );
                ce.setRootCause( uke );
                throw ce;
            }
            catch( NoSuchAlgorithmException nsae )
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage( 13509, new Object[]{ algorithm } );
                ce.setRootCause( nsae );
                throw ce;
            }
            catch( KeyStoreException kse )
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage( 13511 );
                ce.setRootCause( kse );
                throw ce;
            }
            
            // Setup the truststore either as a specific store, or use the KeyStore
            // itself as the truststore.
            
            // Obtain the real (i.e. normalized, fully-qualified path to the truststore file.
            String resolvedTrustStoreFilePath = null;
            if( trustStoreFile != null )
            {
                resolvedTrustStoreFilePath = getRealPath( trustStoreFile );
                // The resolved path is logged even when it is null.
                if( Log.isDebug() )
                {
                    Log.getLogger( logCategory ).debug( "Resolved TrustStore file path to: " + resolvedTrustStoreFilePath );
                }
            }
            
            TrustManagerFactory tmf; 
            try
            {
                tmf = TrustManagerFactory.getInstance( trustStoreAlgorithm );
            }
            catch( NoSuchAlgorithmException nsae )
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage( 13509, new Object[]{ algorithm } );
                ce.setRootCause( nsae );
                throw ce;
            }
            
            // With no truststore file, or with a path that resolved to null, the else branch
            // reuses the already loaded keystore as the truststore.
            if( resolvedTrustStoreFilePath != null )
            {
                // With no truststore password, tsPassword stays null and the truststore is loaded
                // with a null password.
                if( trustStorePassword != null )
                {
                    Log.getLogger( logCategory ).debug( "Using the configured TrustStore password." );
                    if( trustStorePasswordObfuscated )
                    {
                        if( deobfuscator == null )
                        {
                            ConfigurationException ce = new ConfigurationException();
                            ce.setMessage( 13504 );
                            throw ce;   
                        }
                        // This sets the same flag as the keystore path, so both arrays are
                        // released together in the finally block.
                        tsPassword = deobfuscator.deobfuscate( trustStorePassword );
                        destroyPasswordCharArrays = true;
                        if( Log.isDebug() )
                        {
                            Log.getLogger( logCategory ).debug( "Processed obfuscated TrustStore password." );
                        }
                    }
                    else
                    {
                        tsPassword = trustStorePassword.toCharArray();
                    }
                }

                KeyStore trustStore;
                try
                {
                    // An unknown truststore type fails with 13512, naming the type.
                    trustStore = KeyStore.getInstance( trustStoreType );
                }
                catch( KeyStoreException kse )
                {
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage( 13512, new Object[]{ trustStoreType } );
                    ce.setRootCause( kse );
                    throw ce;
                }

                try
                {
                    FileInputStream fis2 = new FileInputStream( resolvedTrustStoreFilePath );
                    // The nested try closes the stream even when load throws. An IOException from
                    // close itself is mapped to 13513 along with the read errors.
                    try
                    {
                        trustStore.load( fis2, tsPassword );
                    }
                    finally
                    {
                        fis2.close();    
                    }
                }
                catch( IOException ioe )
                {
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage( 13513 );
                    ce.setRootCause( ioe );
                    throw ce;
                }
                catch( NoSuchAlgorithmException nsae )
                {
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage( 13514 );
                    ce.setRootCause( nsae );
                    throw ce;
                }
                catch( CertificateException ce )
                {
                    ConfigurationException cex = new ConfigurationException();
                    cex.setMessage( 13515 );
                    cex.setRootCause( ce );
                    throw cex;
                }
                
                try
                {
                    // Certificates in the loaded truststore become the trust anchors used to
                    // verify the peer.
                    tmf.init( trustStore );
                }
                catch( KeyStoreException kse )
                {
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage( 13516 );
                    ce.setRootCause( kse );
                    throw ce;
                }
            }
            else
            {
                try
                {
                    // Here the certificates held in the keystore itself also act as the trust
                    // anchors.
                    tmf.init( ks );
                    if( Log.isDebug() )
                    {
                        Log.getLogger( logCategory ).debug( "Using the configured KeyStore as the TrustStore as well." );
                    }
                }
                catch( KeyStoreException kse )
                {
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage( 13516 );
                    ce.setRootCause( kse );
                    throw ce;
                }
            }
            
            // Initialize the SSL Context with the KeyManagerFactory's KeyManagers
            // and the TrustManagerFactory's TrustManagers; a null SecureRandom
            // selects the default implementation.
            
            try
            {
                // The protocol string defaults to "TLS". An unsupported name reports 13517, naming
                // the protocol.
                sslContext = SSLContext.getInstance( protocol );
            }
            catch( NoSuchAlgorithmException nsae )
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage( 13517, new Object[]{ protocol } );
                ce.setRootCause( nsae );
                throw ce;
            }
            
            // Wrap the X509KeyManagers in a ServerAliasX509ExtendedKeyManager to restrict the selection to a single alias.
            KeyManager[] keyManagers = kmf.getKeyManagers();
            // Wrapping happens only when an alias is configured. Entries are replaced in place in
            // the array passed to sslContext.init, and non-X509 key managers are left unchanged.
            if( alias != null )
            {
                int n = keyManagers.length;
                for( int i = 0; i < n; i++ )
                {
                    if( keyManagers[ i ] instanceof X509KeyManager )
                    {
                        keyManagers[ i ] = new ServerAliasX509ExtendedKeyManager( alias, (X509KeyManager)keyManagers[ i ] );
                        if( Log.isDebug() )
                        {
                            Log.getLogger( logCategory ).debug( "Converting X509KeyManager to ServerAliasX509ExtendedKeyManager to restrict server side authentication to the defined alias." );
                        }
                    }
                }
            }
            
            try
            {
                // Passing null for the SecureRandom makes the context use the platform default
                // source of randomness.
                sslContext.init( keyManagers,
                                 tmf.getTrustManagers(),
                                 null );
                
                if( Log.isDebug() )
                {
                    Log.getLogger( logCategory ).debug( "Successfully built SSLContext." );
                }
            }
            catch( KeyManagementException kme )
            {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage( 13518 );
                ce.setRootCause( kme );
                throw ce;
            }
        }
        finally
        {
            if( destroyPasswordCharArrays )
            {
                if( password != null )
                {
                    deobfuscator.destroy( password );
                }
                if( tsPassword != null )
                {
                    deobfuscator.destroy( tsPassword );
                }
            } 
        }
        
        // The return value is never null: every failure above throws a ConfigurationException
        // instead of returning.
        return sslContext;
    }
    
    //--------------------------------------------------------------------------
    //
    // Private API Methods
    //
    //--------------------------------------------------------------------------
    
    /**
     *  Normalize or resolve the relative or absolute file path based on the 
     *  tokens present inside of it. Currently, {context} is the only supported 
     *  token that can be embedded in the path.
     * 
     *  @param path The raw file path.
     *  
     *  @return A resolvable path of the keystore file.
     */
    private String getRealPath( String path )
    {
        // The check matches the prefix "{context" anywhere in the path. Only such paths are
        // resolved through the servlet context, and they require FlexContext to hold a servlet
        // config.
        int tokenIndex = path.indexOf( "{context" );
        if( tokenIndex != -1 )
        {
            // The token is replaced with an empty string, so the rest of the path is resolved by
            // ServletContext.getRealPath. That call can return null, and callers must handle a
            // null result.
            path = SettingsReplaceUtil.replaceContextPath( path, "" );
            return (FlexContext.getServletConfig().getServletContext()).getRealPath( path );
        }
        else
        {
            return path;
        }
    }
    
    /**
     *  Reads a single line of characters from a {@link BufferedReader} object and returns
     *  the line as a <code>String</code>.
     *  
     *  @param reader The <code>BufferedReader</code> from which to read the line of characters.
     *  
     *  @param maxLength The maximum number of characters in the line.
     *  
     *  @return The line of characters read from the <code>BufferedReader</code> as a <code>String</code>,
     *          or <code>null</code> if the line is empty.
     *  
     *  @throws IOException If the <code>BufferedReader</code> could not be read.
     */
    private String readLine( BufferedReader reader, int maxLength ) throws IOException
    {
        // The loop runs at most maxLength times, so a file without line breaks is never read
        // beyond that many characters.
        StringBuffer stringBuffer = new StringBuffer();
        int current;
        for( int i=0; i<maxLength; i++ )
        {
            current = reader.read();
            // Reading stops at the first '\n' or '\r', at end of stream, or after maxLength
            // characters. For example, a file holding "secret\r\n" yields "secret", and a
            // 150-character line yields only its first 100 characters, with no error.
            if( ( current == '\n' ) || ( current == '\r' ) || ( current == -1 ) ) break;
            stringBuffer.append( (char)current );
        }
        // An empty first line, or an empty file, returns null rather than "". The caller then
        // leaves the keystore password array null.
        return stringBuffer.length() > 0 ? stringBuffer.toString() : null;
    }
}
