package flex.messaging.socketserver;

import flex.messaging.ssl.SSLContextBuilder;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;

/**
 * Builds the <code>Connection</code> for an accepted socket channel and attaches the
 * <code>ProtocolHandler</code> the server's factory creates for it. The socket server creates its
 * factory by class name: this one for plain connections, <code>SSLConnectionFactory</code> when an
 * SSL context is configured.
 */
public class ConnectionFactory
{
    /**
     * Creates the factory.
     */
    public ConnectionFactory()
    {
    }

    /**
     * Builds a connection with its protocol handler.
     *
     * @param clientSocketChannel The accepted channel.
     * @param key The key of the channel with the reactor's selector.
     * @param reactor The reactor managing the channel.
     * @param byteBufferManager The manager of the read and write buffers.
     * @param readBufferSize The size of read buffers.
     * @param writeBufferSize The size of write buffers.
     * @param logCategory The log category of the connection.
     * @param sslContext The SSL context, unused for plain connections.
     * @param sslContextBuilder The SSL settings, unused for plain connections.
     * @param protocolHandlerFactory The factory of the protocol handler.
     * @return The connection, its protocol handler set.
     */
    public Connection getInstance(SocketChannel clientSocketChannel, SelectionKey key, Reactor reactor, ByteBufferManager byteBufferManager,
            int readBufferSize, int writeBufferSize, String logCategory, SSLContext sslContext, SSLContextBuilder sslContextBuilder,
            ProtocolHandlerFactory<?, ?> protocolHandlerFactory)
    {
        Connection conn = createConnection(clientSocketChannel, key, reactor, byteBufferManager, readBufferSize, writeBufferSize,
            logCategory, sslContext, sslContextBuilder);
        conn.setProtocolHandler(protocolHandlerFactory.getProtocolHandler(conn));
        return conn;
    }

    /**
     * Creates the connection object.
     *
     * @return A plain connection.
     */
    protected Connection createConnection(SocketChannel clientSocketChannel, SelectionKey key, Reactor reactor,
            ByteBufferManager byteBufferManager, int readBufferSize, int writeBufferSize, String logCategory, SSLContext sslContext,
            SSLContextBuilder sslContextBuilder)
    {
        return new Connection(clientSocketChannel, key, reactor, byteBufferManager, readBufferSize, writeBufferSize, logCategory);
    }
}
