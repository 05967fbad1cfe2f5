/*
 * Computes the 16-byte answer of the older key-based WebSocket handshake from three client keys.
 * generateServerKey wraps the two header keys as StringClientKey and the body bytes as
 * ByteArrayClientKey, each of which checks and decodes its input while being constructed. It then
 * passes them to one ServerKey that hashes them with MD5. Any bad or missing key ends in a
 * ServerHandshakeException. The ServerKey and its digest belong to the instance and are reused on
 * every call.
 */
package flex.messaging.endpoints.websocket.hixie76;

import flex.messaging.endpoints.websocket.ServerHandshake;
import flex.messaging.endpoints.websocket.ServerHandshakeException;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ServerHandshakeHixie76
    implements ServerHandshake
{
    protected final ServerKey serverKey = new ServerKey();

    public byte[] generateServerKey(Object[] clientKeys)
    {
        // Exactly three keys are required, in this order: two strings, then a byte array. Any
        // other count is rejected, and an element of the wrong type fails its cast with
        // ClassCastException.
        if(clientKeys != null && clientKeys.length == 3)
        {
            ClientKey<String, Long> clientKey1 = new StringClientKey((String) clientKeys[0]);
            ClientKey<String, Long> clientKey2 = new StringClientKey((String) clientKeys[1]);
            ClientKey<byte[], byte[]> clientKey3 = new ByteArrayClientKey((byte[]) clientKeys[2]);
            return serverKey.generateKey(clientKey1, clientKey2, clientKey3);
        }
        else
        {
            throw new ServerHandshakeException("There are not enough client keys to generate the server key.");
        }
    }

    static class ServerKey
    {
        private final MessageDigest md5;

        ServerKey()
        {
            try
            {
                md5 =  MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new ServerHandshakeException(e);
            }
        }

        byte[] generateKey(ClientKey<String, Long> clientKey1, ClientKey<String, Long> clientKey2, ClientKey<byte[], byte[]> clientKey3)
        {
            // Both decoded numbers are packed as 32-bit big-endian ints into 8 bytes, and intValue
            // keeps only the low 32 bits of each long. flip limits the buffer to those 8 bytes so
            // that update reads exactly them.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putInt(clientKey1.getValue().intValue());
            buffer.putInt(clientKey2.getValue().intValue());
            buffer.flip();

            // The digest is reset first because the same instance is reused across calls; the
            // result is MD5 over the 8 bytes followed by the third key's bytes.
            md5.reset();
            md5.update(buffer);
            return md5.digest(clientKey3.getValue());
        }
    }

    static abstract class ClientKey<S, O>
    {
        Object key;

        ClientKey(S value)
        {
            // validate runs inside the base constructor, so an override that sets key does so
            // before the subclass constructor body runs.
            validate(value);
        }

        @SuppressWarnings("unchecked")
        public O getValue()
        {
            return (O) key;
        }

        void validate(S value)
        {
            if(value == null)
            {
                throw new ServerHandshakeException("Client key is null.");
            }
        }
    }

    static class StringClientKey extends ClientKey<String, Long>
    {
        StringClientKey(String value)
        {
            super(value);
        }

        @Override
        void validate(String value)
        {
            super.validate(value);
            if(value.length() == 0)
            {
                throw new ServerHandshakeException("Client key is empty.");
            }
            // Spaces are counted and digits are gathered, and every other character is ignored;
            // for example, "3 6 " gives digits "36" and 2 spaces, so 36 % 2 is 0 and key becomes
            // 18.
            char[] chars = value.toCharArray();
            int numberOfSpaces = 0;
            StringBuffer digits = new StringBuffer();
            for(int i = 0; i < chars.length; i++)
            {
                if(chars[i] == 0x20)
                {
                    numberOfSpaces++;
                }
                else if(Character.isDigit(chars[i]))
                {
                    digits.append(chars[i]);
                }
            }
            if(numberOfSpaces == 0)
            {
                throw new ServerHandshakeException("Client key contains no spaces.");
            }

            // Long.valueOf throws NumberFormatException when no digits were found or when the
            // digits exceed the long range.
            long digitValue = Long.valueOf(digits.toString());
            if(digitValue % numberOfSpaces != 0)
            {
                throw new ServerHandshakeException("Client key digits mod spaces is not zero.");
            }
            key = digitValue / numberOfSpaces;
        }
    }

    static class ByteArrayClientKey extends ClientKey<byte[], byte[]>
    {
        ByteArrayClientKey(byte[] value)
        {
            super(value);
            // The bytes are copied, so later changes to the caller's array do not alter the key.
            key = new byte[value.length];
            System.arraycopy(value, 0, key, 0, value.length);
        }
    }
}
