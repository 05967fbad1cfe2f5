/*
 * Wraps one non-blocking socket channel as a connection run by a reactor: read events run
 * ConnectionReader, which reads into a pooled buffer and passes the bytes to the protocol handler,
 * and write events run ConnectionWriter, which drains leftover bytes, asks the handler to fill a
 * pooled buffer and flushes it. One lock object guards the state and the flags for reading,
 * writing, scheduled interest, requested writes and requested close. Because of these flags, reads
 * never overlap other reads, writes never overlap other writes, and a close waits for pending
 * writes. State moves forward from Handshaking through Open, Shutting down, Preparing to close and
 * Closing to Closed. handshake() opens the connection and notifies the handler, close() passes
 * through shutdown(), and closeImmediate() tears down the socket, key, reactor entry and timeout.
 */
package flex.messaging.socketserver;

import flex.messaging.FlexContext;
import flex.messaging.MessageRoutedListener;
import flex.messaging.MessageRoutedNotifier;
import flex.messaging.log.Log;
import flex.messaging.util.TimeoutAbstractObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * 非阻塞连接
 */
public class Connection extends TimeoutAbstractObject
{
   //--------------------------------------------------------------------------
   //
   // Public Constants
   //
   //--------------------------------------------------------------------------

   /**
    * 处理连接
    */
   protected static final int HANDSHAKING_STATE = 0;

   /**
    * 打开连接
    */
   protected static final int OPEN_STATE = 1;

   /**
    * 关闭连接
    */
   protected static final int SHUTTING_DOWN_STATE = 2;
   
   /**
    * 准备关闭连接
    */
   protected static final int PREPARING_TO_CLOSE_STATE = 3;

   /**
    * 关闭连接
    */
   protected static final int CLOSING_STATE = 4;

   /**
    * 连接已经关闭
    */
   protected static final int CLOSED_STATE = 5;
   
   /**
    * Indexed by the state constants, so entries 0 to 5 must keep the order HANDSHAKING_STATE to
    * CLOSED_STATE. setState and the error logs look names up by state value, so any new state
    * needs an entry here, or the lookup throws ArrayIndexOutOfBoundsException.
    */
   protected static final String[] STATE_DISPLAY_NAMES = { 
      "Handshaking", "Open", "Shutting down", "Preparing to close", "Closing", "Closed"
   };
   
   //--------------------------------------------------------------------------
   //
   // Constructor
   //
   //--------------------------------------------------------------------------
   
   /**
    * 使用SocketChannel、读取Buffer大小，以及写入Buffer大小等，创建非阻塞连接
    * 
    * @param clientSocketChannel 连接对应的SocketChannel(套接字通道)
    * @param key 连接在选择器关联的键
    * @param reactor 响应器
    * @param byteBufferManager ByteBuffer管理器
    * @param readBufferSize 读取Buffer大小
    * @param writeBufferSize 写入Buffer大小
    * @param logCategory 日志种类
    */
   protected Connection(SocketChannel clientSocketChannel,
             SelectionKey key,
             BaseReactor reactor, 
             ByteBufferManager byteBufferManager,
             int readBufferSize,
             int writeBufferSize,
             String logCategory)
   {
       // Only stores collaborators. The state field's default of zero makes a new connection start
       // in Handshaking, and readScheduled starting true makes scheduleRead a no-op until
       // unscheduleRead clears it.
       this.clientSocketChannel = clientSocketChannel;
       this.key = key;
       this.reactor = reactor;
       this.byteBufferManager = byteBufferManager;
       this.readBufferSize = readBufferSize;
       this.writeBufferSize = writeBufferSize;
       this.logCategory = logCategory;
       
       // Created once per connection and handed out by the package accessors, so every read event
       // and every write event reuses the same reader and writer instance.
       connectionReader = new ConnectionReader();
       connectionWriter = new ConnectionWriter();
   }

   //--------------------------------------------------------------------------
   //
   // Protected Properties
   //
   //--------------------------------------------------------------------------

   /**
    * 与连接同步的锁对象
    */
   protected final Object lock = new Object();

   /**
    * Buffer管理器，管理可复用的ByteBuffer
    */
   protected final ByteBufferManager byteBufferManager;

   /**
    * 连接对应的SocketChannel
    */
   protected final SocketChannel clientSocketChannel;
   
   /**
    * 用于在连接上记录消息的类别。
    */
   protected final String logCategory;

   /**
    * 从连接里读取数据后分配的ByteBuffer的默认大小 
    */
   protected int readBufferSize;

   /**
    * 写数据到连接时分配的ByteBuffer的默认大小
    */
   protected int writeBufferSize;
   
   //--------------------------------------------------------------------------
   //
   // Private Properties
   //
   //--------------------------------------------------------------------------

   /**
    * 该属性为true时，表明此连接(Connection)已经接收到一个关闭连接的请求，它会在当前正在进行的写操作完成之后，将自身关闭
    */
   private boolean closeRequested;

   /**
    * 该属性为true时，表明此连接正在关闭，但还没有关闭
    */
   private boolean closing;

   /**
    * 连接尝试次数
    */
   private int connectionAttempts;

   /**
    * 从连接里读取数据
    */
   private final ConnectionReader connectionReader;
   
   /**
    * 向连接里写入数据
    */
   private final ConnectionWriter connectionWriter;
   
   /**
    * 此连接关联的键
    */
   private final SelectionKey key;

   /**
    * 处理此连接的选择器关联的反应堆(Reactor)
    */
   private final BaseReactor reactor;

   /**
    * 当该属性为true时，表明此连接正在读取数据
    */
   private boolean reading;

   /**
    * 默认值为true，表明此连接已注册读兴趣。
    */
   private boolean readScheduled = true;
   
   /**
    * 是否写入数据
    */
   private boolean writing;

   /**
    * 是否向此连接注册写兴趣，该属性为true时，表示已经注册连接写兴趣
    */
   private boolean writeScheduled;

   /**
    * 该属性为true时，表明有数据等待写入此连接
    */
   private boolean writeRequested;
   
   //--------------------------------------------------------------------------
   //
   // Public Properties
   //
   //--------------------------------------------------------------------------

   /**
    * 连接是否已经关闭
    */
   public boolean isClosed()
   {
      // state is volatile, so this check needs no lock.
      return state == CLOSED_STATE;
   }

   /**
    * Shared prefix for the debug lines the reader, writer and setState log.
    */
   private static final String CONN_MSG = " Connection '";

   /**
    * Connection id的字符串表示
    */
   protected final String id = Integer.toString(System.identityHashCode(this));

   /**
    * 获取连接id
    */
   public String getId()
   {
      // The id is the identity hash code in decimal. Distinct objects can share an identity hash,
      // so it works as a log label rather than a guaranteed unique key.
      return id;
   }

   /**
    * 本地Socket地址
    */
   public InetSocketAddress getLocalSocketAddress()
   {
      SocketAddress address = null;
      
      try
      {
         // Any Throwable from the socket is logged and turned into a null result instead of
         // reaching the caller.
         address = clientSocketChannel.socket().getLocalSocketAddress();
      }
      catch (Throwable t)
      {
         if (Log.isWarn())
            Log.getLogger(logCategory).warn(Thread.currentThread() +
                                " generated an exception getting local address for Connection '" + id +
                                "'.", t);
         address = null;
      }
      // Only an InetSocketAddress is returned. A null address or any other address type gives
      // null.
      return (address != null && address instanceof InetSocketAddress) ? (InetSocketAddress)address : null;
   }

   /**
    * 连接关联的ProtocolHandler
    */
   private ProtocolHandler<?, ?> protocolHandler;

   /**
    * 获取连接关联的ProtocolHandler
    */
   public ProtocolHandler<?, ?> getProtocolHandler()
   {
       // Getter and setter both go through lock, so a handler set by one thread is visible to the
       // reader and writer threads.
       synchronized (lock)
       {
           return protocolHandler;
       }
   }
   
   /**
    * 设置连接关联的ProtocolHandler
    */
   public void setProtocolHandler(ProtocolHandler<?, ?> value)
   {
       synchronized (lock)
       {
           protocolHandler = value;
       }
   }
   
   /**
    * 获取连接的远程Socket地址
    */
   public SocketAddress getRemoteSocketAddress()
   {
      // Unlike getLocalSocketAddress, exceptions from the socket are not caught here.
      SocketAddress address = clientSocketChannel.socket().getRemoteSocketAddress();
      return (address != null && address instanceof InetSocketAddress) ? (InetSocketAddress)address : null;
   }

   /**
    * true表示该连接使用安全传输
    */
   public boolean isSecure()
   {
      // The base connection always reports a plain, non-secure transport.
      return false;
   }

   /**
    * 连接当前状态
    */
   private volatile int state;

   //--------------------------------------------------------------------------
   //
   // Protected Methods
   //
   //--------------------------------------------------------------------------

   /**
    * 设置连接当前状态
    */
   protected void setState(int value)
   {
      // changedState is captured under the lock so the debug log can run outside it. Setting the
      // current state again logs nothing.
      boolean changedState = false;

      synchronized (lock)
      {
         if (state != value)
         {
            state = value;
            changedState = true;
         }
      }

      if (changedState && Log.isDebug())
         Log.getLogger(logCategory)
            .debug(Thread.currentThread() + CONN_MSG + id +
                        "' has changed state to: " + STATE_DISPLAY_NAMES[value]);
   }

   //--------------------------------------------------------------------------
   //
   // Public Methods
   //
   //--------------------------------------------------------------------------
   
   /**
    * 关闭连接。如果当前正在进行写操作或已请求写操作，则只记录关闭请求，
    * 连接会在当前的写操作完成后自动关闭。否则，进入关闭状态并调用shutdown()方法，
    * 若此后状态为准备关闭，则立即关闭连接。
    */
   public void close()
   {
      // Deciding whether to close now or defer must be atomic with the write flags; otherwise a
      // writer could start between the check and the close.
      synchronized (lock)
      {
         // A connection already closing or closed ignores further close calls, so repeated calls
         // are harmless.
         if (state == CLOSING_STATE || state == CLOSED_STATE)
            return;

         // Any of the three write phases defers the close. ConnectionWriter.run samples
         // closeRequested after its flush and drives the shutdown itself. scheduleRead also
         // refuses new reads once closeRequested is set.
         if (writing || writeRequested || writeScheduled)
         {
            // If we are in the middle of writing the connection or we have requested
            // a write then we can't close the connection. Just request close and the
            // write loop will natural close itself.
            closeRequested = true;
            
            if (Log.isDebug())
               Log.getLogger(logCategory).debug(Thread.currentThread() +
                                " requested that Connection '" + id +
                                "' be closed as soon as the current write operation completes.");

            return;
         }
      }

      // Done outside the lock; state is volatile, and setState takes the lock itself.
      if (state != SHUTTING_DOWN_STATE)
         setState(SHUTTING_DOWN_STATE);
      
      try
      {
         // The base shutdown moves Shutting down to Preparing to close. An override that leaves
         // the state in Shutting down makes the close finish later, when the reader or writer hits
         // the SHUTTING_DOWN_STATE case and calls shutdown again.
         shutdown();
      }
      catch (IOException e)
      {
         // On failure the connection is forced closed here. State is then Closed, so the check
         // below does not call closeImmediate a second time.
         if (Log.isWarn())
            Log.getLogger(logCategory).warn(Thread.currentThread() +
                                " generated an exception shutting down Connection '" + id +
                                "'. Continuing with close.", e);
         // Presume our is closed if we reach an exception and continue with close...
         closeImmediate();
      }
      
      // With the base shutdown the trace is Open, then Shutting down, then Preparing to close, so
      // close() ends here in closeImmediate.
      if (state == PREPARING_TO_CLOSE_STATE) // If state is still PREPARING_TO_CLOSE, close right away
         closeImmediate();
   }

   /**
    * 立即关闭连接，不执行缓冲的数据刷新。
    */
   public void closeImmediate()
   {
      // The closing flag together with the Closed check lets the teardown run once, even when the
      // reader, the writer and timeout() race to close.
      synchronized (lock)
      {
         if (closing || state == CLOSED_STATE)
            return;
         
         closing = true;

         // 标记关闭，以便在关闭过程中没有输出逻辑的执行
         if (state != CLOSING_STATE)
            setState(CLOSING_STATE);
      }

      // Teardown order is input, output, channel, key, reactor, timeout, Closed state, handler.
      // Each socket step only logs its IOException, so the later steps always run.
      if (Log.isDebug())
         Log.getLogger(logCategory).debug(Thread.currentThread() +
                          " closing Connection '" + id + "'.");
      
      try
      {
         // Shutting down input first stops further reads on the socket before output is shut and
         // the channel closed.
         clientSocketChannel.socket().shutdownInput();
      }
      catch (IOException e)
      {
         if (Log.isWarn())
            Log.getLogger(logCategory).warn(Thread.currentThread() +
                             " generated an exception shutting down socket input for Connection '" + id +
                             "'.", e);
      }
      
      try
      {
         clientSocketChannel.socket().shutdownOutput();
      }
      catch (IOException e)
      {
         if (Log.isWarn())
            Log.getLogger(logCategory).warn(Thread.currentThread() +
                             " generated an exception shutting down socket output for Connection '" + id +
                             "'.", e);
      }
      
      try
      {
         // Close the SocketChannel before cancelling its key.
         clientSocketChannel.close();
      }
      catch (IOException e)
      {
         if (Log.isWarn())
            Log.getLogger(logCategory).warn(Thread.currentThread() +
                             " generated an exception closing the SocketChannel for Connection '" + id +
                             "'.", e);
      }

      // Cancelling the key stops the selector from choosing this connection again. Cancelling an
      // already cancelled key has no effect.
      key.cancel();

      // The reactor is told only after the channel is closed and the key is cancelled.
      reactor.connectionClosed(this);

      // Stops timeout() from firing on a connection that is already torn down.
      cancelTimeout();

      // Closed is set near the end. From here on, scheduleRead and scheduleWrite throw
      // IllegalStateException and close() and closeImmediate() return at once.
      setState(CLOSED_STATE);

      if (Log.isDebug())
         Log.getLogger(logCategory).debug(Thread.currentThread() +
                          " closed Connection '" + id + "'.");
      // The handler hears of the close last, once the state is already Closed.
      protocolHandler.closed();                   
   }

   /**
    * 请求将数据写入此连接，本方法不执行写操作，只是通知Reactor线程请求写数据。
    */
   public void requestWrite()
   {
      // Only records that data is waiting; the actual bytes come later, when the writer asks the
      // handler to fill a buffer.
      boolean scheduleNow = false;
      
      synchronized (lock)
      {
         // If a write is already requested, don't request and schedule 
         // a write again.
         if (writeRequested)
            return;

         // The writer consumes this flag under the lock before calling protocolHandler.doWrite,
         // which makes duplicate requests collapse into one write.
         writeRequested = true;
         // If a writer is running, it sees writeRequested when it clears writing and reschedules
         // itself, so scheduling here is skipped.
         scheduleNow = !writing;
      }

      if (scheduleNow)
      {
         try
         {
            // scheduleWrite throws IllegalStateException once the state is Closed. That case is
            // only logged at info level.
            scheduleWrite();
         }
         catch (IllegalStateException e)
         {
            if (Log.isInfo())
               Log.getLogger(logCategory).info(Thread.currentThread() +
                               " attempted to request and schedule a write for closed Connection '" + id +
                               "' which will be ignored.");
         }
      }
   }
   
   //--------------------------------------------------------------------------
   //
   // Event Handlers
   //
   //--------------------------------------------------------------------------

   @Override
   public void timeout()
   {
      // The handler is told before a graceful close. The close itself may be deferred if a write
      // is in progress.
      protocolHandler.timedOut();
      close();
   }

   /**
    * The attempt counter is read and incremented under the lock; this class itself never changes
    * it except through incrementConnectAttempts.
    */
   int getConnectAttempts()
   {
       synchronized (lock)
       {
           return connectionAttempts;
       }
   }

   void incrementConnectAttempts()
   {
       synchronized (lock)
       {
           connectionAttempts++;
       }
   }   
   
   /**
    * Package-level accessors expose the runnables, the key and the channel to other classes in
    * this package.
    */
   ConnectionReader getConnectionReader()
   {
       return connectionReader;
   }

   ConnectionWriter getConnectionWriter()
   {
       return connectionWriter;
   }

   SelectionKey getSelectionKey()
   {
       return key;
   }

   SocketChannel getSocketChannel()
   {
       return clientSocketChannel;
   }
   
   //--------------------------------------------------------------------------
   //
   // Inner Classes
   //
   //--------------------------------------------------------------------------

   /**
    * 该内部类用来异步读取数据、并将其传递到关联的连接(Connection)
    */
   class ConnectionReader implements Runnable
   {
      /**
       * Runs on a thread apart from the selector. The reading flag makes a second concurrent run
       * return at once without touching state or buffers.
       */
      public void run()
      {
         synchronized (lock)
         {
            if (reading)
               return;
            
            reading = true;
         }

         if (Log.isDebug())
            Log.getLogger(logCategory).debug(Thread.currentThread() +
                             CONN_MSG + Connection.this.id + "' starting a read.");
         
         // Starts at -1, so the final debug line reports -1 when no read took place, for example
         // in Closed state.
         int bytesRead = -1;
         ByteBuffer readBuffer = null;
         
         try
         {
            // Dispatch on the volatile state read once per case. Each state decides whether data
            // is read, ignored or used to advance the shutdown.
            switch (state)
            {
               case CLOSED_STATE:
                  break;
               // Handshaking falls through into Open after a successful handshake, so the first
               // read event both connects the handler and reads data. If an overriding handshake
               // leaves another state, the read is skipped.
               case HANDSHAKING_STATE:
                  handshake();
                  if (state != OPEN_STATE)
                     break;
               case OPEN_STATE:
               {
                  // Locks the reader object itself, the same monitor taken in the finally block
                  // around the buffer.
                  synchronized (this)
                  {
                     try
                     {
                        // If doRead throws, bytesRead stays -1. The branch below then treats the
                        // failure like end of stream and calls close().
                        ReadResult result = doRead();
                        bytesRead = result.bytesRead;
                        readBuffer = result.readBuffer;
                        if (bytesRead == -1 && Log.isDebug())
                        {
                           Log.getLogger(logCategory).debug(Thread.currentThread() + " read EOF and will close Connection '" + id + "'");
                        }
                     }
                     catch (IOException e)
                     {
                        if (Log.isWarn())
                           Log.getLogger(logCategory).warn(Thread.currentThread() +
                                             " failed to read Connection '" + id +
                                             "'; connection will close.", e);
                     }

                     // flip turns the filled region into the readable region. After reading 25
                     // bytes, position is 25; flip sets limit 25 and position 0, so the handler
                     // sees exactly those bytes. A read of 0 bytes does nothing, and the buffer is
                     // still recycled in finally.
                     if (bytesRead > 0)
                     {
                        // re-sync buffer before use
                        readBuffer.flip();
                        // The buffer goes back to the pool in finally once this call returns, so
                        // the handler cannot use it afterwards.
                        protocolHandler.doRead(readBuffer);
                     }
                     else if (bytesRead == -1)
                     {
                        // indication of an EOF condition and should close our connection
                        close();
                     }
                  }

                  break;
               }
               // Connections that are preparing to close or closing take no further reads; the
               // writer or close() finishes them.
               case PREPARING_TO_CLOSE_STATE:
                  break;
               case CLOSING_STATE:
                  break;
               // A read event during Shutting down gives shutdown another chance to advance the
               // state.
               case SHUTTING_DOWN_STATE:
                  shutdown();
                  break;               
               default:
                  // Any other state value throws, which the catch below turns into a forced close.
                  throw new IllegalStateException("Invalid state in reader: " +
                                                   STATE_DISPLAY_NAMES[state]);
            }
            
            // reading must be cleared before scheduleRead, so the next read event the reactor
            // starts can enter run.
            synchronized (lock)
            {
               reading = false;
            }

            // Schedule another read, the initial scheduled read was destroyed
            // by kicking the read off which sets the key.interestOps to 0. Don't
            // over schedule another read if we reach this point and the connection 
            // is preparing to close or closing/closed outside the context of a thread.
            if (state != CLOSED_STATE && state != CLOSING_STATE && state != PREPARING_TO_CLOSE_STATE)
               scheduleRead();               
         }
         catch (Exception e)
         {
            // Exceptions from handshake, the handler or an invalid state all end in an error log
            // and a forced close, not in a rethrow.
            if (Log.isError())
               Log.getLogger(logCategory).error(Thread.currentThread() +
                               " failed to read Connection '" + id +
                               "' or process the data; Connection is in the '" +
                               STATE_DISPLAY_NAMES[state] +
                               "' state and will be forced closed.", e);
            
            // Forcibly close the connection
            closeImmediate();
         }
         finally
         {
            // Runs on every path, including the forced close. recycleByteBuffer ignores a null
            // buffer, so states that never allocated one are fine.
            recycleReadByteBuffer(readBuffer);
            synchronized (this)
            {
               readBuffer = null;
            }
            
            if (Log.isDebug())
            {
               if (state == HANDSHAKING_STATE)
                  Log.getLogger(logCategory).debug(Thread.currentThread() +
                                   CONN_MSG + id +
                                   "' finished a read. Handshaking.");
               else if (state == SHUTTING_DOWN_STATE)
                  Log.getLogger(logCategory).debug(Thread.currentThread() +
                                   CONN_MSG + id +
                                   "' finished a read. Shutting down.");
               else
                  Log.getLogger(logCategory).debug(Thread.currentThread() +
                                   CONN_MSG + id +
                                   "' finished a read. " + bytesRead +
                                   " bytes were read.");
            }
         }
      }
   }

   /**
    * 处理异步数据写入.
    */
   class ConnectionWriter implements Runnable
   {
      /**
       * 当前待写出的Buffer
       */
      private ByteBuffer writeBuffer;

      /**
       * The writing flag, taken under the lock, keeps writes to one thread at a time.
       * flushWriteBuffer clears it early when it reschedules.
       */
      public void run()
      {
         synchronized (lock)
         {
            if (writing)
               return;
            
            writing = true;
         }

         if (Log.isDebug())
            Log.getLogger(logCategory).debug(Thread.currentThread() +
                             CONN_MSG + Connection.this.id + "' starting a write.");
         
         // Synchronize the buffer to be careful in the same fashion that we are with the
         // read buffer because of the state management in timeout()/closeImmediate().
         
         int totalBytesWritten = 0;
         
         // Sums both flushes of this run for the final debug line.
         try
         {
            switch (state)
            {
               case CLOSED_STATE:
                  break;
               // Unlike the reader, the writer falls through into Open whatever state the
               // handshake leaves.
               case HANDSHAKING_STATE:
                  handshake();
               case OPEN_STATE:
               {                   
                  // The first flush drains a buffer left over from an earlier partial write.
                  // Without one, it writes a fresh buffer only if needsWrite says so.
                  WriteResult result = null;
                  
                  synchronized (this)
                  {                      
                      result = flushWriteBuffer();
                  }

                  // When a flush reschedules, it has already cleared writing and registered write
                  // interest. Returning here skips the rest of this run; the finally logging still
                  // runs.
                  totalBytesWritten += result.bytesWritten;
                  
                  // The write was rescheduled and writing already reset, so leave now.
                  if (result.writeRescheduled)
                     return;
                  
                  // writeRequested is consumed under the lock. A requestWrite arriving after this
                  // point sets it again and is caught where writing is cleared below.
                  boolean doCallback = false;
                  
                  // Lock and check if a write has been requested, if so then in our
                  // synchronized write buffer section below call back into the ProtocolHandler
                  // to finish flushing the buffer.
                  synchronized (lock)
                  {
                      if (writeRequested)
                      {
                          doCallback = true;
                          writeRequested = false;
                      }
                  }
                  
                  if (doCallback)
                  {
                      synchronized (this)
                      {
                          // The handler fills a fresh buffer, and flip makes the filled part
                          // readable. If the handler puts 300 bytes, position 300 becomes limit
                          // 300 with position 0, and flushWriteBuffer sends those 300 bytes.
                          writeBuffer = byteBufferManager.getBuffer(writeBufferSize);
                          protocolHandler.doWrite(writeBuffer);
                          // move buffer from write to read
                          writeBuffer.flip();                           
                          // writeBuffer is now non-null, so flushWriteBuffer skips the needsWrite
                          // check and writes it.
                          result = flushWriteBuffer();
                      }
                      
                      totalBytesWritten += result.bytesWritten;
                      
                      if (result.writeRescheduled)
                          return;
                  }

                  // Reached only when every buffer in this run was fully written to the socket.
                  protocolHandler.writeComplete();
                  
                  boolean attemptToClose = false;
                  boolean rescheduleWrite = false;
                  
                  // Clearing writing and sampling both flags in one locked step prevents a lost
                  // request. A requestWrite before this step sees writing true and leaves
                  // scheduling to this code; one after it sees writing false and schedules itself.
                  synchronized (lock)
                  {
                      writing = false;
                      rescheduleWrite = writeRequested;
                      attemptToClose = closeRequested;
                  }
                  
                  // If a write has been requested while our thread was running then
                  // let the scheduler kick off another write operation.
                  if (rescheduleWrite)
                  {
                      // A new write takes priority over a pending close. The next writer run
                      // samples closeRequested again at this same point.
                      scheduleWrite();
                      break;
                  }
    
                  if (!attemptToClose)
                     break;

                  // A deferred close now proceeds. Open, then Shutting down, falls into the
                  // shutdown case; with the base shutdown this reaches Preparing to close and
                  // falls through to closeImmediate.
                  setState(SHUTTING_DOWN_STATE);
               }
               // Also entered directly when a write event arrives while already Shutting down.
               case SHUTTING_DOWN_STATE:                  
                  shutdown();
                  if (state != PREPARING_TO_CLOSE_STATE)              
                     break;
               // Both states finish with closeImmediate, which returns at once if another thread
               // is already closing.
               case PREPARING_TO_CLOSE_STATE:
               case CLOSING_STATE:
                  closeImmediate();
                  break;
               default:
                  throw new IllegalStateException("Invalid state in reader: " +
                                                   STATE_DISPLAY_NAMES[state]);
            }
            
            // Reached on the break paths. writing may already be false here, and clearing it again
            // is harmless.
            synchronized (lock)
            {
               writing = false;
            }
         }
         catch (Exception e)
         {
            // Any failure recycles the pending write buffer and forces the connection closed.
            if (Log.isError())
               Log.getLogger(logCategory).error(Thread.currentThread() +
                               " failed to write to Connection '" + id +
                               "'; Connection is in the '" + STATE_DISPLAY_NAMES[state] +
                               "' state and will be forced closed.", e);
            
            synchronized (this)
            {
                recycleByteBuffer(writeBuffer);
            }
            
            // Forcibly close the connection
            closeImmediate();
         }
         finally
         {
            
            if (Log.isDebug())
            {
               if (state == HANDSHAKING_STATE)
                  Log.getLogger(logCategory).debug(Thread.currentThread() +
                                   CONN_MSG + id +
                                   "' finished a write. Handshaking.");
               else if (state == SHUTTING_DOWN_STATE)
                  Log.getLogger(logCategory).debug(Thread.currentThread() +
                                   CONN_MSG + id +
                                   "' finished a write. Shutting down.");
               else
                  Log.getLogger(logCategory).debug(Thread.currentThread() +
                                   CONN_MSG + id +
                                   "' finished a write. " + totalBytesWritten +
                                   " bytes were written.");
            }
         }
      }
      
      /**
       * Callers hold the writer's monitor. It returns the byte count and whether the rest of the
       * write was handed to a later write event.
       */
      private WriteResult flushWriteBuffer() throws IOException
      {
          int bytesWritten = 0;
          
          // Early return whenever we have not set a write buffer and the connection
          // doesn't need to write.
          if (writeBuffer == null && !needsWrite())
              return new WriteResult(0, false);
          
          // If the write buffer is null and the connection needs to write, so create
          // a write buffer and flip the buffer
          if (writeBuffer == null)
          {
              // flip sets the limit to the current position. For a buffer handed out at position
              // 0, that is an empty readable range.
              writeBuffer = byteBufferManager.getBuffer(writeBufferSize);
              writeBuffer.flip();
          }
          
          // Perform the write
          bytesWritten = doWrite(writeBuffer);
          
          // If not all bytes could be written, keep the buffer and request
          // another write operation.  By setting writing to false (we're not really)
          // we up the chances for scheduling another writer.
          if (writeBuffer.hasRemaining())
          {
              // Partial write: the buffer stays in the field with its position advanced, writing
              // is cleared so the next run can enter, and write interest is registered. Sending
              // 300 bytes when the socket takes 120 leaves 180 bytes, which the next run's first
              // flush sends from position 120.
              synchronized (lock)
              {
                  writing = false;
              }
              
              scheduleWrite();
              return new WriteResult(bytesWritten, true);
          }
          
          // Otherwise the whole buffer was written so we
          // no longer need to worry about preserving it and we can recycle
          // it.
          recycleByteBuffer(writeBuffer);
          // Nulling the field makes the next flush consult needsWrite again instead of resending a
          // recycled buffer.
          writeBuffer = null;
          
          return new WriteResult(bytesWritten, false);
      }
   }
   
   /**
    * Immutable pair returned by doRead: the byte count, or -1 at end of stream, plus the buffer
    * the reader must recycle.
    */
   public static class ReadResult
   {
      public final int bytesRead;
      public final ByteBuffer readBuffer;
      
      public ReadResult(int bytesRead, ByteBuffer readBuffer)
      {
         this.bytesRead = bytesRead;
         this.readBuffer = readBuffer;                  
      }
   }

   /**
    * Immutable pair returned by flushWriteBuffer. writeRescheduled tells run() to stop because
    * another write event will continue.
    */
   public static class WriteResult
   {
       public final int bytesWritten;
       public final boolean writeRescheduled;
       
       public WriteResult(int bytesWritten, boolean writeRescheduled)
       {
           this.bytesWritten = bytesWritten;
           this.writeRescheduled = writeRescheduled;
       }
   }

   //--------------------------------------------------------------------------
   //
   // Protected Methods
   //
   //--------------------------------------------------------------------------

   /**
    * 从连接里执行数据读操作，并返回读到Buffer和读取的字节数。由于读操作是相对于选择器线程而言异步执行的，ByteBuffer应该从ByteBufferManager中分配。
    * 
    * @return ReadResult result
    */
   protected ReadResult doRead() throws IOException
   {
      // 检索读Buffer，后续操作会对此Buffer进行回收。
      ByteBuffer readBuffer = byteBufferManager.getBuffer(readBufferSize);
      // 每次读Buffer都应该是为空的
      int bytesRead = clientSocketChannel.read(readBuffer);

      // When only a few bytes were read, read once more into the same buffer.
      if (0 < bytesRead && bytesRead < 10)
      {
          // Reads that return 1 to 9 bytes get one more read into the same buffer, which appends
          // after the first bytes. 4 bytes followed by 20 gives 24. A second result of 0 or -1 is
          // ignored, so an end of stream found there shows up on the next read event.
          int moreBytesRead = clientSocketChannel.read(readBuffer);
          if (moreBytesRead > 0)
             bytesRead += moreBytesRead;
      }      

      // Only actual data resets the idle timer; reads of 0 bytes or end of stream leave the
      // last-use time unchanged.
      if (bytesRead > 0)
         updateLastUse();

      return new ReadResult(bytesRead, readBuffer);
   }

   /**
    * 向连接执行数据写操作，并返回写出的字节数。由于写操作相对于选择器线程而言是异步的，
    * 所以ByteBuffer应该从ByteBufferManager中分配
    * 
    * @param writeBuffer
    * @return the number of bytes written
    */
   protected int doWrite(ByteBuffer writeBuffer) throws IOException
   {
      // A non-blocking write may take fewer bytes than remain. It advances the buffer's position,
      // and callers check hasRemaining.
      int bytesWritten = clientSocketChannel.write(writeBuffer);

      // update when we last did work for timeout purposes
      if (bytesWritten > 0)
         updateLastUse();

      return bytesWritten;
   }

   /**
    * 连接握手
    */
   protected void handshake() throws IOException
   {
      // The state check under the lock makes the handshake happen once, even though both the
      // reader and the writer call it. Only the thread that switches to Open notifies the handler.
      synchronized (lock)
      {
         if (state != HANDSHAKING_STATE)
            return;
         
         setState(OPEN_STATE);
      }
      
      // Called outside the lock, so handler code does not run while the connection lock is held.
      protocolHandler.connected();
   }

   /**
    * 检查此连接是否需要执行写操作。可被其他线程安全调用
    * 
    * @return true 如果需要写操作，否则false
    */
   protected boolean needsWrite()
   {
      // In the base class the writer only sends leftover partial buffers and what the handler
      // supplies after requestWrite.
      return false;
   }
   
   /**
    * 将一个不再需要的ByteBuffer返回到ByteBufferManager
    * 
    * @param buffer the buffer to recycle
    */
   protected void recycleByteBuffer(ByteBuffer buffer)
   {
      // Null-safe. A RuntimeException from the manager is logged rather than thrown into the read
      // or write path.
      try
      {
         if (buffer != null)
            byteBufferManager.recycleBuffer(buffer);
      }
      catch (RuntimeException e)
      {
         if (Log.isWarn())
            Log.getLogger(logCategory).warn(Thread.currentThread() +
                             " failed to recycle a ByteBuffer used for Connection '" + id +
                             "'.", e);
      }
   }

   /**
    * 当一个读操作完成后，该方法用来回收读Buffer
    * 
    * @param buffer the buffer which was used for reading
    */
   protected void recycleReadByteBuffer(ByteBuffer buffer)
   {
      // The reader recycles through this method, so subclasses can treat read buffers differently
      // from write buffers.
      recycleByteBuffer(buffer);
   }
   
   /**
    * 向给定Connection需要读事件的选择器线程注册
    */
   protected void scheduleRead()
   {
      // Throws once Closed. The reader checks state before calling, so this guards other callers.
      if (state == CLOSED_STATE)
         throw new IllegalStateException("Connection is closed.");
      
      SelectionKey key = null;

      // readScheduled stops duplicate registration, and closeRequested stops new reads once a
      // graceful close is pending.
      synchronized (lock)
      {
         // Return right away if we are already scheduled to read
         // or a close has been requested
         if (readScheduled || closeRequested)
            return;

         if (Log.isDebug())
            Log.getLogger(logCategory).debug(Thread.currentThread() +
                             " registering read interest for Connection '" + id + "'.");

         key = this.key;
         // The reactor adds OP_READ to the key. readScheduled stays true until unscheduleRead
         // clears it.
         reactor.registerConnectionInterest(key, SelectionKey.OP_READ, false, 1);
         readScheduled = true;
      }

      // The selector is woken outside the lock so it can act on the new interest.
      if (key != null)
         reactor.signalSelector();
   }

   /**
    * 添加scheduled 写
    */
   protected void scheduleWrite()
   {
      // Same closed-state guard as scheduleRead, which is why requestWrite catches
      // IllegalStateException.
      if (state == CLOSED_STATE)
         throw new IllegalStateException("Connection is closed.");
      
      SelectionKey key = null;
      
      boolean registered = false;
      
      // Only writeScheduled blocks a second registration. A pending close does not, so queued
      // writes can still drain before close proceeds.
      synchronized (lock)
      {
         // Return right away if we are already requested to write            
         if (writeScheduled)
            return;

         registered = true;
         
         key = this.key;
         // The reactor adds OP_WRITE to the key. close() keeps deferring while writeScheduled is
         // true, until unscheduleWrite clears it.
         reactor.registerConnectionInterest(key, SelectionKey.OP_WRITE, false, 1);
         writeScheduled = true;
      }

      if (registered && Log.isDebug())
         Log.getLogger(logCategory).debug(Thread.currentThread() +
                          " registering write interest for Connection '" + id + "'.");

      if (key != null)
      {
          // If the current FlexContext has a message-routed notifier and the reactor is a
          // MessageRoutedListener, the reactor is registered as a listener instead of the selector
          // being woken at once.
          MessageRoutedNotifier routedNotifier = FlexContext.getMessageRoutedNotifier();
          if (routedNotifier != null && reactor instanceof MessageRoutedListener)
          {
              routedNotifier.addMessageRoutedListener((MessageRoutedListener)reactor);
          }
          else
          {
              reactor.signalSelector();
          }
      }
   }

   /**
    * 关闭连接：从关闭状态切换到准备关闭状态
    */
   protected void shutdown() throws IOException
   {
      // Acts only in Shutting down, moving it to Preparing to close, which close() and the writer
      // then follow with closeImmediate. In other states it does nothing.
      synchronized (lock)
      {
         if (state != SHUTTING_DOWN_STATE)
            return;
         
         setState(PREPARING_TO_CLOSE_STATE);
      }
   }

   /**
    * 取消此连接的选择器操作读兴趣集
    */
   protected void unscheduleRead()
   {
      boolean unregistered = false;
      
      synchronized (lock)
      {
         // if already not scheduled for read then return
         if (!readScheduled)
            return;

         unregistered = true;
         
         // Clears only the read bit and keeps any others. With OP_READ and OP_WRITE set (1 | 4 =
         // 5), the result is 4.
         this.key.interestOps(this.key.interestOps() & ~SelectionKey.OP_READ);
         readScheduled = false;
      }
      
      if (unregistered && Log.isDebug())
         Log.getLogger(logCategory).debug(Thread.currentThread() +
                          " unregistering read interest for Connection '" + id + "'.");
   }

   /**
    * 取消此连接的选择器操作写兴趣集
    */
   protected void unscheduleWrite()
   {
      boolean unregistered = false;

      synchronized (lock)
      {
         // if already not scheduled for write then return
         if (!writeScheduled)
            return;

         unregistered = true;
         
         // Clears only the write bit: 5 & ~4 = 1. Clearing writeScheduled lets close() proceed and
         // lets a later scheduleWrite register again.
         this.key.interestOps(this.key.interestOps() & ~SelectionKey.OP_WRITE);
         writeScheduled = false;
      }
      
      if (unregistered && Log.isDebug())
         Log.getLogger(logCategory).debug(Thread.currentThread() +
                          " unregistering write interest for Connection '" + id + "'.");
   }
}
