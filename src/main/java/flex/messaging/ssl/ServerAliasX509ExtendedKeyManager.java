package flex.messaging.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * A key manager that makes the server side of a TLS handshake use one configured key alias. The
 * alias is chosen only when the wrapped key manager holds a server key of the requested type under
 * it; client side selection and the key lookups pass straight through.
 */
public class ServerAliasX509ExtendedKeyManager extends X509ExtendedKeyManager
{
    private final String alias;
    private final X509KeyManager keyManager;

    /**
     * Wraps a key manager.
     *
     * @param alias The alias the server uses.
     * @param keyManager The key manager holding the keys.
     */
    public ServerAliasX509ExtendedKeyManager(String alias, X509KeyManager keyManager)
    {
        this.alias = alias;
        this.keyManager = keyManager;
    }

    /**
     * @return The configured alias if it holds a server key of the type and one of the issuers,
     * otherwise null.
     */
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return aliasFor(keyType, issuers);
    }

    /**
     * @return The configured alias if it holds a server key of the type and one of the issuers,
     * otherwise null.
     */
    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine)
    {
        return aliasFor(keyType, issuers);
    }

    private String aliasFor(String keyType, Principal[] issuers)
    {
        String[] aliases = keyManager.getServerAliases(keyType, issuers);
        if (aliases != null)
        {
            for (String a : aliases)
            {
                if (a.equalsIgnoreCase(alias))
                    return a;
            }
        }
        return null;
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        return keyManager.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine)
    {
        if (keyManager instanceof X509ExtendedKeyManager)
            return ((X509ExtendedKeyManager)keyManager).chooseEngineClientAlias(keyType, issuers, engine);
        return keyManager.chooseClientAlias(keyType, issuers, null);
    }

    public X509Certificate[] getCertificateChain(String keyAlias)
    {
        return keyManager.getCertificateChain(keyAlias);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return keyManager.getClientAliases(keyType, issuers);
    }

    public PrivateKey getPrivateKey(String keyAlias)
    {
        return keyManager.getPrivateKey(keyAlias);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return keyManager.getServerAliases(keyType, issuers);
    }
}
