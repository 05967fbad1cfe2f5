/*
 * Computes the Sec-WebSocket-Accept value: the SHA-1 of the client key with a fixed string
 * appended, Base64 encoded. generateServerKey checks that exactly one non-empty key was given and
 * hands it to a ServerKey whose digest and encoder are reused on each call.
 */
package flex.messaging.endpoints.websocket.hybi10;

import flex.messaging.endpoints.websocket.ServerHandshake;
import flex.messaging.endpoints.websocket.ServerHandshakeException;
import flex.messaging.util.Base64;
import flex.messaging.util.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ServerHandshakeHybi10 implements ServerHandshake
{
    protected static final String HASH_CONSTANT = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    protected final ServerKey serverKey = new ServerKey();

    public String generateServerKey(Object[] clientKeys)
    {
        // Anything other than exactly one key is rejected, and an element that is not a String
        // fails the cast.
        if(clientKeys != null && clientKeys.length == 1)
        {
            String clientKey = (String) clientKeys[0];

            if(StringUtils.isEmpty(clientKey))
            {
                throw new ServerHandshakeException("Client key is empty.");
            }

            return serverKey.generateKey(clientKey);
        }
        else
        {
            throw new ServerHandshakeException("There are not enough client keys to generate the server key.");
        }
    }

    static class ServerKey
    {
        private final MessageDigest sha1;
        private final Base64.Encoder base64Encoder;

        ServerKey()
        {
            try
            {
                sha1 =  MessageDigest.getInstance("SHA-1");
                base64Encoder = new Base64.Encoder(100);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new ServerHandshakeException(e);
            }
        }

        String generateKey(String clientKey)
        {
            // The digest is reset because the instance is reused. getBytes uses the platform
            // default charset, and flush returns the encoded text of the 20-byte hash.
            sha1.reset();
            byte[] rawAcceptHeaderBytes = clientKey.concat(HASH_CONSTANT).getBytes();
            base64Encoder.encode(sha1.digest(rawAcceptHeaderBytes));
            return base64Encoder.flush();
        }
    }
}
