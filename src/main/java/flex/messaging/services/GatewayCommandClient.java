/*
 * Provides a blocking request/reply client over a socket connection. The constructor asks the
 * connector to connect, with this class as the factory, and waits for the protocol handler it
 * creates. send writes a message and blocks until that handler reports a reply or a failure, or
 * ten seconds pass. The handler is an inner class that writes into the outer instance's volatile
 * reply, failure and latch fields. These fields hold one request's state at a time, so sends must
 * not overlap.
 */
package flex.messaging.services;

import flex.messaging.MessageException;
import flex.messaging.endpoints.AMFSocketProtocolHandler;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.messages.Message;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.Connector;
import flex.messaging.socketserver.ProtocolHandlerFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Sends command messages over a socket connection and waits for the replies.
 */
public class GatewayCommandClient implements ProtocolHandlerFactory
{
	public static final String AdobePatentID_P932 = "AdobePatentID=\"P932\"";

	//--------------------------------------------------------------------------
	//
	// Constructor
	//
	//--------------------------------------------------------------------------

	public GatewayCommandClient(InetSocketAddress address, Connector connector,
		SerializationContext serializationContext,
		TypeMarshaller typeMarshaller) throws ExecutionException, InterruptedException
	{
		this.serializationContext = serializationContext;
		this.typeMarshaller = typeMarshaller;

		// Connect and wait for the protocol handler.
		Connector.ConnectFuture future = connector.connect(address, this);
		// Blocks until the connector yields a handler; the cast holds because getProtocolHandler
		// below is the factory this connector was given.
		protocolHandler = (GatewayCommandClientAMFSocketProtocolHandler)future.get();
	}

	/**
	 * Closes the client connection.
	 */
	public void close()
	{
		protocolHandler.getConnection().close();
	}

	/**
	 * Sends a synchronous command message request and returns the result.
	 */
	public Message send(Message request) throws ExecutionException, InterruptedException
	{
		// Clearing both fields first keeps a reply or failure left over from an earlier, timed-out
		// request from being returned for this one.
		reply = null;
		failure = null;
		requestLatch = new CountDownLatch(1);

		// Send the request and wait up to 10 seconds for the reply.
		protocolHandler.send(request);
		// The boolean result of await is ignored; the fields decide the outcome below. A reply, a
		// close or a connection failure releases the latch early.
		requestLatch.await(10, TimeUnit.SECONDS);

		// Cleared so that callbacks arriving after the wait no longer count down this request's
		// latch.
		requestLatch = null;

		// A reply takes precedence over a failure, e.g. when the reply arrived and the connection
		// then closed; with neither set, the wait ran out.
		if (reply != null)
			return reply;
		else if (failure != null)
			throw new ExecutionException(failure);
		else
			throw new MessageException("Request timed out.");
	}

	//--------------------------------------------------------------------------
	//
	// Public Methods
	//
	//--------------------------------------------------------------------------

	//----------------------------------
	// getProtocolHandler()
	//----------------------------------

	public GatewayCommandClientAMFSocketProtocolHandler getProtocolHandler(Connection connection)
	{
		// Called by the connector as the factory; each call creates a new handler that shares this
		// client's serialization context and marshaller.
		return new GatewayCommandClientAMFSocketProtocolHandler(connection, serializationContext, typeMarshaller);
	}

	//--------------------------------------------------------------------------
	//
	// Private Members
	//
	//--------------------------------------------------------------------------

	private final SerializationContext serializationContext;
	private final TypeMarshaller typeMarshaller;

	private final GatewayCommandClientAMFSocketProtocolHandler protocolHandler;

	private volatile Message reply;
	private volatile Throwable failure;

	private volatile CountDownLatch requestLatch;

	//--------------------------------------------------------------------------
	//
	// Classes
	//
	//--------------------------------------------------------------------------

	class GatewayCommandClientAMFSocketProtocolHandler extends AMFSocketProtocolHandler
	{
		public GatewayCommandClientAMFSocketProtocolHandler(Connection connection,
			SerializationContext serializationContext,
			TypeMarshaller typeMarshaller)
		{
			super(connection, serializationContext, typeMarshaller);
		}

		/**
		 * Released by both connected and connectionFailed, so a thread waiting on it is freed
		 * whatever the connect outcome.
		 */
		public final CountDownLatch connectLatch = new CountDownLatch(1);

		public void closed()
		{
			super.closed();
			// Setting failure and releasing a waiting send makes it throw ExecutionException
			// instead of waiting out the timeout, unless a reply was already stored.
			failure = new MessageException("Connection closed.");
			if (requestLatch != null)
				requestLatch.countDown();
		}

		public void connected()
		{
			super.connected();
			connectLatch.countDown();
		}

		public void connectionFailed(Exception e)
		{
			super.connectionFailed(e);
			connectLatch.countDown();
			failure = e;
			if (requestLatch != null)
				requestLatch.countDown();
		}

		protected void processReceivedMessage(Message message)
		{
			GatewayCommandClient.this.reply = message;
			// The latch is cleared once a request has timed out.
			CountDownLatch latch = requestLatch;
			// Reading requestLatch once into a local means send cannot set it to null between this
			// check and countDown.
			if (latch != null)
				latch.countDown();
		}
	}
}
