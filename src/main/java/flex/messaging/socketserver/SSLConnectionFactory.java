package flex.messaging.socketserver;

import flex.messaging.ssl.SSLContextBuilder;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;

/**
 * The connection factory a socket server loads by name when it has an SSL context: every accepted
 * channel becomes an <code>SSLConnection</code> that runs a TLS handshake before the protocol
 * handler sees any data.
 */
public class SSLConnectionFactory extends ConnectionFactory
{
    /**
     * Creates the factory.
     */
    public SSLConnectionFactory()
    {
    }

    /**
     * @return A TLS connection using the context and the client authentication and cipher suite
     * settings of the builder.
     */
    @Override
    protected Connection createConnection(SocketChannel clientSocketChannel, SelectionKey key, Reactor reactor,
            ByteBufferManager byteBufferManager, int readBufferSize, int writeBufferSize, String logCategory, SSLContext sslContext,
            SSLContextBuilder sslContextBuilder)
    {
        return new SSLConnection(clientSocketChannel, key, reactor, byteBufferManager, readBufferSize, writeBufferSize, logCategory,
            sslContext, sslContextBuilder);
    }
}
