/*
 * Runs a non-blocking TCP server whose settings come from a ConfigMap and whose connections are
 * shared across a fixed pool of reactors. initialize turns configuration into property values: the
 * worker executor, an optional SSLContextBuilder, socket settings, buffer sizes, the idle timeout,
 * the reactor count, access rules and HTTP protocol settings. start validates the server by
 * probe-binding each bind address, then builds the SSL context, buffer manager, connection
 * factory, idle-timeout manager, reactors and one Acceptor per bind address. stop tears these down
 * in reverse order. Accepted channels go through screenSocketConnection, then
 * registerSocketConnection, then buildConnection. Setters are blocked once started, and mutable
 * state is guarded by `lock`.
 */
package flex.messaging.socketserver;

import flex.management.ManageableComponent;
import flex.messaging.LocalizedException;
import flex.messaging.Server;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.endpoints.HttpProtocolSettings;
import flex.messaging.log.Log;
import flex.messaging.socketserver.config.AccessRule;
import flex.messaging.socketserver.config.IPv4AccessRule;
import flex.messaging.socketserver.config.IPv4PatternAccessRule;
import flex.messaging.socketserver.config.IPv6AccessRule;
import flex.messaging.socketserver.config.IPv6PatternAccessRule;
import flex.messaging.socketserver.config.ProtocolSettings;
import flex.messaging.socketserver.config.SocketSettings;
import flex.messaging.ssl.SSLContextBuilder;
import flex.messaging.util.ClassUtil;
import flex.messaging.util.PasswordDeobfuscator;
import flex.messaging.util.TimeoutAbstractObject;
import flex.messaging.util.TimeoutManager;
import flex.messaging.util.concurrent.DefaultThreadPoolExecutor;
import flex.messaging.util.concurrent.Executor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * SocketServer creates a server socket for each bind socket address and spawns
 * an Acceptor for each bind socket address. It contains and manages an array of
 * Reactors that in turn monitor connections for I/O, read data from the
 * connections and dispatch it to a ProtocolHandler represented by a
 * ProtocolHandlerFactory when at least one byte of data is read.
 * 
 */

public class SocketServer extends ManageableComponent implements Server
{

    /**
     * The only two values setConnectionBufferType accepts: "heap" selects HeapByteBufferManager
     * and "direct" selects DirectByteBufferManager.
     */
    public static final String BUFFER_TYPE_HEAP = "heap";
    public static final String BUFFER_TYPE_DIRECT = "direct";

    /*-------------------------------------------------------------------------
     * Configuration variable name constants
     *-----------------------------------------------------------------------*/
    public static final String PROPERTY_MAX_CONNECTION_COUNT = "max-connection-count";
    /**
     * Given in minutes, and initialize multiplies it by 60 before storing seconds; the legacy name
     * below is consulted only when this key yields -1.
     */
    public static final String PROPERTY_CONNECTION_IDLE_TIMEOUT_MINUTES = "connection-idle-timeout-minutes";
    // Deprecated attribute name maintained for backwards compatibility
    public static final String PROPERTY_LEGACY_CONNECTION_IDLE_TIMEOUT_MINUTES = "idle-timeout-minutes";
    /**
     * Must be one of BUFFER_TYPE_HEAP or BUFFER_TYPE_DIRECT, otherwise setConnectionBufferType
     * throws a ConfigurationException.
     */
    public static final String PROPERTY_CONNECTION_BUFFER_TYPE = "connection-buffer-type";
    /**
     * Read and write buffer sizes must be at least 1; both default to
     * DEFAULT_CONNECTION_BUFFER_SIZE when the key is absent.
     */
    public static final String PROPERTY_CONNECTION_READ_BUFFER_SIZE = "connection-read-buffer-size";
    public static final String PROPERTY_CONNECTION_WRITE_BUFFER_SIZE = "connection-write-buffer-size";
    /**
     * When present, initialize builds the executor reflectively from this JNDI name, and the four
     * worker-thread properties below are ignored apart from a warning.
     */
    public static final String PROPERTY_WEBSPHERE_WORKMANAGER_JNDI_NAME = "websphere-workmanager-jndi-name";

    /**
     * Both list maps hold ip-address and ip-address-pattern lists that buildAccessRules turns into
     * AccessRule objects.
     */
    public static final String PROPERTY_WHITELIST = "whitelist";
    public static final String PROPERTY_BLACKLIST = "blacklist";

    /**
     * These four values feed buildDefaultExecutor when no work-manager JNDI name is configured.
     */
    public static final String PROPERTY_MAX_WORKER_THREADS = "max-worker-threads";
    public static final String PROPERTY_MIN_WORKER_THREADS = "min-worker-threads";
    public static final String PROPERTY_IDLE_WORKER_THREAD_TIMEOUT_MILLIS = "idle-worker-thread-timeout-millis";
    public static final String PROPERTY_WORKER_THREAD_PRIORITY = "worker-thread-priority";

    /**
     * Stored as given with no range check; it stays -1 unless configuration or a caller sets it.
     */
    public static final String PROPERTY_ACCEPT_BACKLOG = "accept-backlog";
    /**
     * Must lie within Thread.MIN_PRIORITY..Thread.MAX_PRIORITY, and initialize applies it only
     * when the configured value is not -1.
     */
    public static final String PROPERTY_ACCEPT_THREAD_PRIORITY = "accept-thread-priority";
    
    /**
     * The number of Reactor instances created at start; it must be at least 1 and defaults to the
     * processor count.
     */
    public static final String PROPERTY_REACTOR_COUNT = "reactor-count";
    /**
     * The flag passed unchanged to each Reactor constructor at start.
     */
    public static final String PROPERTY_REACTOR_WRITES = "reactor-writes";

    /**
     * The SSL keys below are read only when keystore-file is present; without it no
     * SSLContextBuilder is made and connections are plain.
     */
    public static final String PROPERTY_KEYSTORE_TYPE = "keystore-type";
    public static final String PROPERTY_KEYSTORE_FILE = "keystore-file";
    public static final String PROPERTY_KEYSTORE_PASSWORD = "keystore-password";
    /**
     * Handed to SSLContextBuilder.setKeyStorePasswordFile when present, alongside any inline
     * keystore-password value.
     */
    public static final String PROPERTY_KEYSTORE_PASSWORD_FILE = "keystore-password-file"; 
    public static final String PROPERTY_KEYSTORE_PASSWORD_OBFUSCATED = "keystore-password-obfuscated";
    /**
     * Names a class that initialize loads and instantiates with its default constructor, then
     * passes to the SSL builder.
     */
    public static final String PROPERTY_PASSWORD_DEOBFUSCATOR = "password-deobfuscator";
    public static final String PROPERTY_KEYSTORE_ALGORITHM = "algorithm";
    /**
     * A nested map whose cipher-suite list entries are each tested against an SSLEngine before
     * they are accepted.
     */
    public static final String PROPERTY_ENABLED_CIPHER_SUITES = "enabled-cipher-suites";
    public static final String PROPERTY_CIPHER_SUITE = "cipher-suite";
    public static final String PROPERTY_ALIAS = "alias";
    public static final String PROPERTY_PROTOCOL = "protocol";
    public static final String PROPERTY_TRUSTSTORE_TYPE = "truststore-type";
    public static final String PROPERTY_TRUSTSTORE_FILE = "truststore-file";
    public static final String PROPERTY_TRUSTSTORE_PASSWORD = "truststore-password";
    public static final String PROPERTY_TRUSTSTORE_PASSWORD_OBFUSCATED = "truststore-password-obfuscated";
    public static final String PROPERTY_TRUSTSTORE_ALGORITHM = "truststore-algorithm";
    /**
     * Lower-cased before it reaches the builder, and ignored when no keystore-file is configured.
     */
    public static final String PROPERTY_SSL_CLIENT_AUTHENTICATION_MODE = "ssl-client-auth-mode";
    
    /**
     * Stored in reuseAddressEnabled; the validation probe socket in validate sets reuse-address to
     * true regardless of this value.
     */
    public static final String PROPERTY_REUSE_ADDRESS_ENABLED = "reuse-address-enabled";

    /**
     * Both keep-alive keys are read in turn, and the second read uses the first result as its
     * default, so the legacy key wins when both are set.
     */
    public static final String PROPERTY_SOCKET_KEEPALIVE_ENABLED = "socket-keepalive-enabled";
    // This was an incorrect attribute name previously supported so it is retained for backwards compatibility
    public static final String PROPERTY_SOCKET_KEEP_ALIVE_ENABLED = "socket-keep-alive-enabled";
    public static final String PROPERTY_SOCKET_OOBINLINE_ENABLED = "socket-oobinline-enabled";
    public static final String PROPERTY_SOCKET_RECEIVE_BUFFER_SIZE = "socket-receive-buffer-size";
    public static final String PROPERTY_SOCKET_SEND_BUFFER_SIZE = "socket-send-buffer-size";
    /**
     * Applied only when the configured value is positive; zero or negative leaves the
     * SocketSettings default in place.
     */
    public static final String PROPERTY_SOCKET_LINGER_SECONDS = "socket-linger-seconds";
    public static final String PROPERTY_SOCKET_TCPNODELAY_ENABLED = "socket-tcp-no-delay-enabled";
    public static final String PROPERTY_SOCKET_TRAFFIC_CLASS = "socket-traffic-class";

    /**
     * An entry containing ':' becomes an IPv6 rule and any other entry becomes an IPv4 rule; the
     * same split applies to patterns.
     */
    public static final String PROPERTY_IP_ADDRESS_RULE = "ip-address";
    public static final String PROPERTY_IP_ADDRESS_PATTERN_RULE = "ip-address-pattern";

    /**
     * The nested map of HTTP options; when it is absent, initialize registers an
     * HttpProtocolSettings with its constructor defaults.
     */
    public static final String PROPERTY_HTTP_PROTOCOL = "http";

    /*-------------------------------------------------------------------------
     * Default configuration variable value constants
     *-----------------------------------------------------------------------*/

    public static final int DEFAULT_CONNECTION_BUFFER_SIZE = 8192;

    /*-------------------------------------------------------------------------
     * Error message constants
     *-----------------------------------------------------------------------*/

    // Invalid invocation message codes
    public static final int ERR_MSG_INVALID_CONNECTION_BUFFER_TYPE = 13562;
    /**
     * Used by buildAccessRules when an entry on the whitelist or blacklist cannot be parsed into a
     * rule.
     */
    private static final int ERR_MSG_WHITELIST_IP_NOT_VALID = 10146;
    private static final int ERR_MSG_BLACKLIST_IP_NOT_VALID = 10147;

    // Block assignment message codes
    private static final int ERR_MSG_NULL_COMPONENT_PROPERTY = 13553;

    // Validation message codes
    private static final int ERR_MSG_PROPERTY_MUST_BE_ASSIGNED_BEFORE_START = 13554;
    
    // Unexpected exception message codes
    private static final int ERR_MSG_MISSING_CLASS = 13559;
    /**
     * Raised by initialize when the reflective work-manager executor cannot be created.
     */
    private static final int ERR_MSG_MISSING_CLASS_AT_CREATE = 13560;
    /**
     * Raised by addBindSocketAddress when a new address shares a port with a registered address
     * but has a different IP address.
     */
    private static final int ERR_MSG_BINDSOCKETADDRESS_ASSIGNMENT_CONFLICT = 13561;
    /**
     * Raised by initialize when an SSLEngine refuses a configured cipher suite name.
     */
    private static final int ERR_MSG_INVALID_CIPHER_SUITE = 13563;

    /*-------------------------------------------------------------------------
     * Private constants
     *-----------------------------------------------------------------------*/

    private static final int DEFAULT_MAX_WORKER_THREADS = Integer.MAX_VALUE;
    /**
     * With the default maximum, the pool keeps no core threads and creates threads only on demand.
     */
    private static final int DEFAULT_MIN_WORKER_THREADS = 0;
    /**
     * 60000 ms, so a surplus worker thread is dropped after one idle minute.
     */
    private static final int DEFAULT_IDLE_WORKER_THREAD_TIMEOUT_MILLIS = 60000;
    /**
     * Captured once, at class initialization, from whichever thread loads the class.
     */
    private static final int DEFAULT_WORKER_THREAD_PRIORITY = Thread.currentThread().getPriority();

    /**
     * Loaded by name only when a work-manager JNDI name is configured; the class must expose a
     * public constructor that takes a single String.
     */
    private static final String WEBSPHERE_ASYNCHBEANS_WORKMANAGER_EXECUTOR_CLASSNAME = "flex.messaging.util.concurrent.AsynchBeansWorkManagerExecutor";

    /**
     * The property name reported by the add and remove protocol-settings guards.
     */
    private static final String PROT_SETT = "protocolSettings";
    private static final String UNCHECKED = "unchecked";
    private static final String RAWTYPES = "rawtypes";
    /**
     * This and the next two fragments are joined around the server id to build the warnings about
     * ignored worker-thread properties.
     */
    private static final String CANT_BE_FIND_SVR = " can not be defined for SocketServer '";
    private static final String CONF_TO_USE = "' configured to use a ";
    private static final String SOCKT_SVR = "SocketServer '";

    /*-------------------------------------------------------------------------
     * Private variables
     *-----------------------------------------------------------------------*/

    /**
     * Retains a reference to the Acceptor threads indexed by BindSocketAddress.
     * <b>Concurrency Note:</b> Use <code>this.lock</code> to prevent multiple
     * threads from adding entries at the same time.
     */
    private Map<BindSocketAddress, Acceptor> acceptors;

    /**
     * One slot per entry of bindSet, filled in validate and read in start by the same index while
     * both iterate the same HashSet instance; a slot stays null when its probe bind failed.
     */
    private SocketSettings[] acceptorSpecificSocketSettings;

    /**
     * Concurrency: immutable in started state
     */
    private ConnectionFactory connectionFactory;

    /**
     * Concurrency: volatile immutable in started state
     */
    private long connectionIdleTimeoutMillis;

    /**
     * Concurrency: immutable in started state
     */
    private TimeoutManager idleConnectionTimeoutManager;

    /*-------------------------------------------------------------------------
     * Instance lock used by all synchronized blocks and methods
     *-----------------------------------------------------------------------*/

    protected final Object lock = new Object();

    /*-------------------------------------------------------------------------
     * Reactor round robin index
     *-----------------------------------------------------------------------*/

    private int nextReactor;

    /*-------------------------------------------------------------------------
     * Reactor registered so round robin index can be incremented on next
     * registration attempt
     *-----------------------------------------------------------------------*/

    private boolean reactorRegisteredOnce;

    /**
     * Concurrency: volatile immutable in started state; volatile pre-validate
     */
    private Reactor[] reactors;

    /**
     * Concurrency: immutable in started state
     */
    private SSLContext sslContext;

    /**
     * Set under lock while start runs, so that a second concurrent or nested start returns at
     * once.
     */
    private boolean starting;

    /**
     * Set under lock while stop runs, so that a nested stop, such as the one issued from start's
     * failure path, returns at once.
     */
    private boolean stopping;

    /*-------------------------------------------------------------------------
     * Public Properties
     *-----------------------------------------------------------------------*/

    /*-------------------------------------------------------------------------
     * AcceptBacklog
     *-----------------------------------------------------------------------*/

    /**
     * Maximum length of the queue of incoming connections.
     */
    private int acceptBacklog = -1;

    /**
     * Returns -1 until configuration or a caller sets a backlog.
     */
    public int getAcceptBacklog()
    {
        synchronized (lock)
        {
            return acceptBacklog;
        }
    }

    /**
     * Accepts any int, including negatives; the only guard is the started-state check.
     */
    public void setAcceptBacklog(int value)
    {
        if (isStarted())
            blockAssignmentWhileStarted("acceptBacklog");

        synchronized (lock)
        {
            acceptBacklog = value;
        }
    }

    /*-------------------------------------------------------------------------
     * AcceptPriority
     *-----------------------------------------------------------------------*/

    /**
     * The thread priority assigned to the accept thread started by the acceptor.
     */
    private int acceptPriority = -1;

    public int getAcceptPriority()
    {
        synchronized (lock)
        {
            return acceptPriority;
        }
    }

    /**
     * The range check runs before the started check, so an out-of-range value throws
     * IllegalArgumentException in any state.
     */
    public void setAcceptPriority(int value)
    {
        if ((value < Thread.MIN_PRIORITY) || (value > Thread.MAX_PRIORITY))
            throw new IllegalArgumentException();

        if (isStarted())
            blockAssignmentWhileStarted("acceptPriority");

        synchronized (lock)
        {
            acceptPriority = value;
        }
    }

    /*-------------------------------------------------------------------------
     * BindSocketAddress
     *-----------------------------------------------------------------------*/

    /**
     * Retains a reference to the bind socket addresses registered by this
     * server. Attempts to add a bind socket address that differs from another
     * only in IP address (the port is the same) will trigger an exception. Use
     * multiple SocketServer instances to add bind socket addresses with the
     * same number and different IP addresses.
     * 
     * This set is only to be modified when synchronizing on <code>this.lock</code>.
     * 
     * Concurrency: immutable in started state
     */
    private final IdentityHashMap<BindSocketAddress, Boolean> fullBindSet = new IdentityHashMap<BindSocketAddress, Boolean>();

    /**
     * This read only set, if non-null, can be exposed on the pre-validate class. 
     * This set is created at pre-validate time from the <code>fullBindSet</code>. 
     * 
     * Concurrency: volatile immutable in started state; volatile pre-validate
     */
    private HashSet<BindSocketAddress> bindSet; // read only set on validate

    /**
     * Returns a read-only view backed by the live key set, not a snapshot, so later adds and
     * removes are visible through it; the rule iterators below copy their sets instead.
     */
    public Iterator<BindSocketAddress> getBindSocketAddressIterator()
    {
        final Iterator<BindSocketAddress> iter;
        synchronized (lock)
        {
            iter = Collections.unmodifiableSet(fullBindSet.keySet()).iterator();
        }

        return iter;
    }

    /**
     * Records the address and, when the server is already running, also starts an acceptor for it;
     * returns false when this exact instance is already registered.
     */
    public boolean addBindSocketAddress(BindSocketAddress bindSocketAddress)
    {
        synchronized (lock)
        {
            // fullBindSet is an IdentityHashMap, so this check matches by reference; a distinct
            // but equal BindSocketAddress is not treated as a duplicate here.
            if (fullBindSet.containsKey(bindSocketAddress))
                return false;

            if (!fullBindSet.isEmpty())
            {
                for (BindSocketAddress current : fullBindSet.keySet())
                {
                    // Only a shared port with a different IP address conflicts; for example,
                    // adding address B on port 2080 after address A on port 2080 throws, while
                    // address A on port 2081 is accepted.
                    if ((current.getPort() == bindSocketAddress.getPort()) && !current.getAddress().equals(bindSocketAddress.getAddress()))
                    {
                        ConfigurationException ce = new ConfigurationException();
                        ce.setMessage(ERR_MSG_BINDSOCKETADDRESS_ASSIGNMENT_CONFLICT, new Object[]{getId(), bindSocketAddress, current});
                        throw ce;
                    }
                }
            }

            // The Boolean value carries no meaning; the map serves as an identity set.
            fullBindSet.put(bindSocketAddress, Boolean.TRUE);
        }

        // Called outside the lock; startOrStopAcceptor returns immediately when the server is not
        // started, so before start the address is only recorded for validate to pick up.
        startAcceptor(bindSocketAddress);

        return true;
    }

    /**
     * Like add, removal matches by reference and stops the matching acceptor only when the server
     * is running.
     */
    public boolean removeBindSocketAddress(BindSocketAddress bindSocketAddress)
    {
        synchronized (lock)
        {
            if (!fullBindSet.containsKey(bindSocketAddress))
                return false;

            fullBindSet.remove(bindSocketAddress);
        }

        stopAcceptor(bindSocketAddress);

        return true;
    }

    /*-------------------------------------------------------------------------
     * BlackListRuleSet
     *-----------------------------------------------------------------------*/

    private final HashSet<AccessRule> blackListRuleSet = new HashSet<AccessRule>();

    /**
     * Copies the rules under lock, so callers iterate a snapshot that later add or remove calls
     * cannot change.
     */
    public Iterator<AccessRule> getBlackListRuleIterator()
    {
        final Iterator<AccessRule> iter;
        synchronized (lock)
        {
            iter = Collections.unmodifiableSet(new HashSet<AccessRule>(blackListRuleSet)).iterator();
        }

        return iter;
    }

    /**
     * HashSet semantics apply: a rule equal to one already present is not added and the method
     * returns false.
     */
    public boolean addBlackListRule(AccessRule blackListRule)
    {
        final boolean add;
        synchronized (lock)
        {
            add = blackListRuleSet.add(blackListRule);
        }

        return add;
    }

    public boolean removeBlackListRule(AccessRule blackListRule)
    {
        final boolean remove;
        synchronized (lock)
        {
            remove = blackListRuleSet.remove(blackListRule);
        }

        return remove;
    }

    /*-------------------------------------------------------------------------
     * ByteBufferManager
     *-----------------------------------------------------------------------*/

    /**
     * Concurrency: volatile immutable in started state; volatile pre-validate
     */
    private ByteBufferManager byteBufferManager;

    /**
     * Null until setConnectionBufferType runs or start creates the default manager.
     */
    public ByteBufferManager getByteBufferManager()
    {
        synchronized (lock)
        {
            return byteBufferManager;
        }
    }

    /*-------------------------------------------------------------------------
     * ConnectionBufferType
     *-----------------------------------------------------------------------*/

    /**
     * Concurrency: volatile immutable getter
     */
    private String connectionBufferType = BUFFER_TYPE_HEAP;

    public String getConnectionBufferType()
    {
        synchronized (lock)
        {
            return connectionBufferType;
        }
    }

    /**
     * The value check runs before the started check, so an invalid type is rejected in any state;
     * a valid type also replaces byteBufferManager immediately.
     */
    public void setConnectionBufferType(String value)
    {
        if ((value == null) || (!value.equals(BUFFER_TYPE_HEAP) && !value.equals(BUFFER_TYPE_DIRECT)))
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(ERR_MSG_INVALID_CONNECTION_BUFFER_TYPE, new Object[]{value, "SocketServer"});
            throw ce;
        }

        if (isStarted())
            blockAssignmentWhileStarted("connectionBufferType");

        synchronized (lock)
        {
            // Creating the manager here means start finds byteBufferManager non-null and skips its
            // own default selection.
            connectionBufferType = value; // Immutable
            // protected by `lock`

            // use proper manager if using the default implementation;
            if (connectionBufferType.equals(BUFFER_TYPE_HEAP))
                byteBufferManager = new HeapByteBufferManager();
            else if (connectionBufferType.equals(BUFFER_TYPE_DIRECT))
                byteBufferManager = new DirectByteBufferManager();
        }
    }

    /*-------------------------------------------------------------------------
     * ConnectionCount
     *-----------------------------------------------------------------------*/

    private int connectionCount;

    /**
     * Returns the current number of connections being serviced by this server.
     */
    public int getConnectionCount()
    {
        // A plain counter kept under lock; it changes only through the increment and decrement
        // methods below, so callers must pair them.
        synchronized (lock)
        {
            return connectionCount;
        }
    }

    public void incrementConnectionCount()
    {
        synchronized (lock)
        {
            connectionCount++;
        }
    }

    public void decrementConnectionCount()
    {
        synchronized (lock)
        {
            connectionCount--;
        }
    }

    /*-------------------------------------------------------------------------
     * ConnectionIdleTimeoutSeconds
     *-----------------------------------------------------------------------*/

    /**
     * The number of seconds of inactivity that a connection is allowed to have
     * before it is closed.
     * 
     * Concurrency: immutable getter
     */
    private int connectionIdleTimeoutSeconds = -1;

    public int getConnectionIdleTimeoutSeconds()
    {
        synchronized (lock)
        {
            return connectionIdleTimeoutSeconds;
        }
    }

    /**
     * Accepts -1 or more; 0 and -1 both mean no idle timeout. For example, 300 stores 300 seconds
     * and 300000 ms, while 0 stores -1 for both fields.
     */
    public void setConnectionIdleTimeoutSeconds(int value)
    {
        if (value < -1)
            throw new IllegalArgumentException();

        if (isStarted())
            blockAssignmentWhileStarted("connectionIdleTimeoutSeconds");

        synchronized (lock)
        {
            // Values below 1 are normalized to -1, which scheduleConnectionForTimeout reads as
            // disabled.
            if (value < 1)
            {
                connectionIdleTimeoutSeconds = -1; // Immutable
                // protected by `lock`
                connectionIdleTimeoutMillis = -1L; // Immutable
                // protected by `lock`
            }
            else
            {
                // Multiplying by 1000L widens to long, so even Integer.MAX_VALUE seconds cannot
                // overflow the millisecond value.
                connectionIdleTimeoutSeconds = value; // Immutable
                // protected by `lock`
                connectionIdleTimeoutMillis = (value * 1000L); // Immutable
                // protected by
                // `lock`
            }
        }
    }

    /*-------------------------------------------------------------------------
     * ConnectionReadBufferSize
     *-----------------------------------------------------------------------*/

    /**
     * Number of bytes to use in the assigned byte buffer system when creating
     * new connections and initializing their read buffer size.
     * 
     * Concurrency: immutable getter
     */
    private int connectionReadBufferSize = DEFAULT_CONNECTION_BUFFER_SIZE;

    public int getConnectionReadBufferSize()
    {
        synchronized (lock)
        {
            return connectionReadBufferSize;
        }
    }

    /**
     * Passed to every connection that buildConnection creates; 0 and negatives are rejected.
     */
    public void setConnectionReadBufferSize(int value)
    {
        if (value < 1)
            throw new IllegalArgumentException();

        if (isStarted())
            blockAssignmentWhileStarted("connectionReadBufferSize");

        synchronized (lock)
        {
            connectionReadBufferSize = value; // Immutable
            // protected by `lock`
        }
    }

    /*-------------------------------------------------------------------------
     * ConnectionWriteBufferSize
     *-----------------------------------------------------------------------*/

    /**
     * Concurrency: immutable getter
     */
    private int connectionWriteBufferSize = DEFAULT_CONNECTION_BUFFER_SIZE;

    public int getConnectionWriteBufferSize()
    {
        synchronized (lock)
        {
            return connectionWriteBufferSize;
        }
    }

    public void setConnectionWriteBufferSize(int value)
    {
        if (value < 1)
            throw new IllegalArgumentException();

        if (isStarted())
            blockAssignmentWhileStarted("connectionWriteBufferSize");

        synchronized (lock)
        {
            connectionWriteBufferSize = value; // Immutable
            // protected by `lock`
        }
    }

    /*-------------------------------------------------------------------------
     * Executor
     *-----------------------------------------------------------------------*/

    /**
     * Concurrency: volatile immutable getter
     */
    private Executor executor;

    public Executor getExecutor()
    {
        synchronized (lock)
        {
            return executor;
        }
    }

    /**
     * The started check runs before the null check, so a null assignment on a running server
     * reaches blockAssignmentWhileStarted first.
     */
    public void setExecutor(Executor value)
    {
        if (isStarted())
            blockAssignmentWhileStarted("executor");

        if (value == null)
            blockNullAssignment("executor");

        synchronized (lock)
        {
            executor = value;
        }
    }

    /*-------------------------------------------------------------------------
     * LogCategory
     *-----------------------------------------------------------------------*/

    /**
     * Log category used by this server.
     * 
     * Concurrency: immutable getter
     */
    private String logCategory = "SocketServer.General";

    public String getLogCategory()
    {
        synchronized (lock)
        {
            return logCategory;
        }
    }

    /**
     * The category is read by every log call in this class and is also passed into each new
     * Connection.
     */
    public void setLogCategory(String value)
    {
        if (isStarted())
            blockAssignmentWhileStarted("logCategory");

        if (value == null)
            blockNullAssignment("logCategory");

        synchronized (lock)
        {
            logCategory = value;
        }
    }

    /*-------------------------------------------------------------------------
     * MaxConnectionCount
     *-----------------------------------------------------------------------*/

    /**
     * The maximum number of socket connections that can be concurrently open.
     * Attempts to connection past the limit are ignored.
     */
    private int maxConnectionCount = -1; // immutable

    /**
     * Stays -1 unless configured; the setter accepts -1 or any positive value.
     */
    public int getMaxConnectionCount()
    {
        synchronized (lock)
        {
            return maxConnectionCount;
        }
    }

    public void setMaxConnectionCount(int value)
    {
        // Zero and any value below -1 are rejected, leaving -1 and the positive counts.
        if ((value == 0) || (value < -1))
            throw new IllegalArgumentException();

        if (isStarted())
            blockAssignmentWhileStarted("maxConnectionCount");

        synchronized (lock)
        {
            maxConnectionCount = value;
        }
    }

    /*-------------------------------------------------------------------------
     * ProtocolHandlerFactory
     *-----------------------------------------------------------------------*/

    /**
     * Concurrency: volatile immutable getter
     */
    private ProtocolHandlerFactory<?, ?> protocolHandlerFactory;

    @SuppressWarnings(RAWTYPES)
    public ProtocolHandlerFactory<?, ?> getProtocolHandlerFactory()
    {
        synchronized (lock)
        {
            return protocolHandlerFactory;
        }
    }

    /**
     * start refuses to run, and shuts down the executor, while this factory is null.
     */
    @SuppressWarnings(UNCHECKED)
    public void setProtocolHandlerFactory(ProtocolHandlerFactory<?, ?> value)
    {
        if (isStarted())
            blockAssignmentWhileStarted("protocolHandlerFactory");

        if (value == null)
            blockNullAssignment("protocolHandlerFactory");

        synchronized (lock)
        {
            protocolHandlerFactory = value;
        }
    }

    /*-------------------------------------------------------------------------
     * ProtocolSettings
     *-----------------------------------------------------------------------*/

    /**
     * Retains a reference to the ProtocolSetting implementations that are used
     * to configure protocol settings for full components.
     */
    private ConcurrentHashMap<String, ProtocolSettings> protocolSettingsMap = new ConcurrentHashMap<String, ProtocolSettings>();

    /**
     * The first settings registered under a protocol name win; a later object with the same name
     * returns false and does not replace it.
     */
    public boolean addProtocolSettings(ProtocolSettings value)
    {
        if (isStarted())
            blockAssignmentWhileStarted(PROT_SETT);

        if (value == null)
            blockNullAssignment(PROT_SETT);

        synchronized (lock)
        {
            // The check and the put run under lock so that two writers cannot both register the
            // same protocol name.
            if (protocolSettingsMap.containsKey(value.getProtocolName()))
            {
                return false;
            }
            protocolSettingsMap.put(value.getProtocolName(), value);
        }

        return true;
    }

    /**
     * Removal goes by protocol name, so any settings object carrying the same name removes
     * whatever is registered under it.
     */
    public boolean removeProtocolSettings(ProtocolSettings value)
    {
        if (isStarted())
            blockAssignmentWhileStarted(PROT_SETT);

        if (value == null)
            blockNullAssignment(PROT_SETT);

        final boolean success;
        synchronized (lock)
        {
            ProtocolSettings currentValue = protocolSettingsMap.remove(value.getProtocolName());
            success = (currentValue != null);
        }

        return success;
    }

    /**
     * Returns the protocol settings registered for the given protocol name.
     */
    public ProtocolSettings getProtocolSettings(String protocolName)
    {
        // Reads the ConcurrentHashMap directly, without taking `lock`.
        return protocolSettingsMap.get(protocolName);
    }

    /**
     * A read-only view over the live map values, not a copy.
     */
    public Iterator<ProtocolSettings> getProtocolSettingsIterator()
    {
        return Collections.unmodifiableCollection(protocolSettingsMap.values()).iterator();
    }

    /*-------------------------------------------------------------------------
     * Reactor Count
     *-----------------------------------------------------------------------*/

    /**
     * Used to determine the number of Reactor instances to create when the
     * Socket Server is started.
     * 
     * Concurrency: volatile immutable getter
     */
    private volatile int reactorCount = Runtime.getRuntime().availableProcessors();

    /**
     * Volatile and read without the lock; start, stop and registerSocketConnection all size their
     * work by this value.
     */
    public int getReactorCount()
    {
        return reactorCount;
    }

    /**
     * Rejects values below 1, which keeps reactors[0] present whenever the server is started.
     */
    public void setReactorCount(int value)
    {
        if (value < 1)
            throw new IllegalArgumentException();

        if (isStarted())
            blockAssignmentWhileStarted("reactorCount");

        reactorCount = value;
    }

    /*-------------------------------------------------------------------------
     * Reactor Writes
     *-----------------------------------------------------------------------*/

    /**
     * Used to determine whether a Reactor instance should push its write
     * requests onto the executor thread pool or the Reactor instance itself.
     * Immutable getters.
     */
    private boolean reactorWrites = true;

    /**
     * Read once per reactor at start and passed to its constructor.
     */
    public boolean getReactorWrites()
    {
        synchronized (lock)
        {
            return reactorWrites;
        }
    }

    public void setReactorWrites(boolean value)
    {
        if (isStarted())
            blockAssignmentWhileStarted("reactorWrites");

        synchronized (lock)
        {
            reactorWrites = value;
        }
    }

    /*-------------------------------------------------------------------------
     * ReuseAddressEnabled
     *-----------------------------------------------------------------------*/

    /**
     * Retains the default value of the flag noting whether or not the socket
     * server address should be reused when a socket address is being created.
     */
    private boolean reuseAddressEnabled = true;

    /**
     * Stored for callers to read; the probe socket in validate always enables reuse-address
     * regardless of this value.
     */
    public boolean isReuseAddressEnabled()
    {
        synchronized (lock)
        {
            return reuseAddressEnabled;
        }
    }

    public void setReuseAddressEnabled(boolean value)
    {
        if (isStarted())
            blockAssignmentWhileStarted("reuseAddressEnabled");

        synchronized (lock)
        {
            reuseAddressEnabled = value;
        }
    }

    /*-------------------------------------------------------------------------
     * SSLContextBuilder
     *-----------------------------------------------------------------------*/

    /**
     * Concurrency: immutable getter
     */
    private SSLContextBuilder sslContextBuilder;

    public SSLContextBuilder getSSLContextBuilder()
    {
        synchronized (lock)
        {
            return sslContextBuilder;
        }
    }

    /**
     * A null builder is allowed; start then leaves sslContext null and loads the plain
     * ConnectionFactory.
     */
    public void setSSLContextBuilder(SSLContextBuilder value)
    {
        if (isStarted())
            blockAssignmentWhileStarted("sslContextBuilder");

        synchronized (lock)
        {
            sslContextBuilder = value; // Immutable
            // protected by `lock`
        }
    }

    /*-------------------------------------------------------------------------
     * SocketSettings
     *-----------------------------------------------------------------------*/

    /**
     * Concurrency: immutable getter
     */
    private SocketSettings socketSettings;

    public SocketSettings getSocketSettings()
    {
        synchronized (lock)
        {
            return socketSettings;
        }
    }

    /**
     * start uses it for acceptors and validate probes with per-address duplicates; when it is
     * null, no probing happens and every acceptor gets null settings.
     */
    public void setSocketSettings(SocketSettings value)
    {
        if (isStarted())
            blockAssignmentWhileStarted("socketSettings");

        synchronized (lock)
        {
            socketSettings = value; // Immutable
            // protected by `lock`
        }
    }

    /*-------------------------------------------------------------------------
     * WhiteListRuleSet
     *-----------------------------------------------------------------------*/

    private final HashSet<AccessRule> whiteListRuleSet = new HashSet<AccessRule>();

    /**
     * Like the blacklist iterator, this copies under lock and returns a snapshot.
     */
    public Iterator<AccessRule> getWhiteListRuleIterator()
    {
        final Iterator<AccessRule> iter;
        synchronized (lock)
        {
            iter = Collections.unmodifiableSet(new HashSet<AccessRule>(whiteListRuleSet)).iterator();
        }

        return iter;
    }

    public boolean addWhiteListRule(AccessRule whiteListRule)
    {
        final boolean add;
        synchronized (lock)
        {
            add = whiteListRuleSet.add(whiteListRule);
        }

        return add;
    }

    public boolean removeWhiteListRule(AccessRule whiteListRule)
    {
        final boolean remove;
        synchronized (lock)
        {
            remove = whiteListRuleSet.remove(whiteListRule);
        }

        return remove;
    }

    /*-------------------------------------------------------------------------
     * DefaultThreadPriority
     *-----------------------------------------------------------------------*/

    /**
     * Used to retain the default priority of the threads in the executors pool
     * if that pool was assigned through configuration or assignment.
     */
    private int defaultThreadPriority;

    /**
     * Filled in by start from a probe task that runs on the executor; if that wait is interrupted,
     * the priority of the thread calling start is used.
     */
    int getDefaultThreadPriority()
    {
        synchronized (lock)
        {
            return defaultThreadPriority;
        }
    }

    void setDefaultThreadPriority(int value)
    {
        synchronized (lock)
        {
            defaultThreadPriority = value;
        }
    }

    /*-------------------------------------------------------------------------
     * Constructor
     *-----------------------------------------------------------------------*/

    /**
     * <p>
     * Constructs an unmanaged <code>SocketServer</code> instance.
     * </p>
     */
    public SocketServer()
    {
        // Delegates with management disabled.
        this(false);
    }

    /**
     * <p>
     * Constructs a <code>SocketServer</code> instance with the specified
     * <code>manage</code> setting.
     * </p>
     * 
     * @param enableManagement Indicates if the component instance is manageable. 
     * @exclude
     */
    public SocketServer(boolean enableManagement)
    {
        super(enableManagement);
    }

    /*-------------------------------------------------------------------------
     * Server API
     *-----------------------------------------------------------------------*/

    @SuppressWarnings(UNCHECKED)
    public void initialize(String id, ConfigMap properties)
    {
        // The id is set right after the base initialization, so buildDefaultExecutor below can
        // name worker threads after it.
        super.initialize(id, properties);
        setId(id);
        // If there is no configuration we simply choose to use defaults.
        if (properties != null)
        {
            // We need to evaluate the workmanager setting first since it
            // precludes
            // the fallback on the default thread pool.
            String websphereWorkManagerJNDIName = properties.getProperty(PROPERTY_WEBSPHERE_WORKMANAGER_JNDI_NAME);

            // The work-manager setting is checked first because it replaces the default thread
            // pool entirely.
            if (websphereWorkManagerJNDIName != null)
            {
                Class websphereAsynchBeansWorkManagerExecutorClass = ClassUtil.createClass(WEBSPHERE_ASYNCHBEANS_WORKMANAGER_EXECUTOR_CLASSNAME);
                try
                {
                    // The executor is built through its single-String constructor, which receives
                    // the JNDI name.
                    Constructor ctor = websphereAsynchBeansWorkManagerExecutorClass.getConstructor(new Class[]{String.class});
                    executor = (Executor)ctor.newInstance(new Object[]{websphereWorkManagerJNDIName});

                    boolean warn = Log.isWarn();
                    // Integer.MIN_VALUE serves as an absent marker; a key explicitly set to
                    // Integer.MIN_VALUE would be treated as absent and draw no warning.
                    if ((properties.getPropertyAsInt(PROPERTY_MIN_WORKER_THREADS, Integer.MIN_VALUE) != Integer.MIN_VALUE) && warn)
                    {
                        Log.getLogger(getLogCategory()).warn(PROPERTY_MIN_WORKER_THREADS + CANT_BE_FIND_SVR + id + CONF_TO_USE
                                        + PROPERTY_WEBSPHERE_WORKMANAGER_JNDI_NAME + ".");
                    }
                    if ((properties.getPropertyAsInt(PROPERTY_MAX_WORKER_THREADS, Integer.MIN_VALUE) != Integer.MIN_VALUE) && warn)
                    {
                        Log.getLogger(getLogCategory()).warn(PROPERTY_MAX_WORKER_THREADS + CANT_BE_FIND_SVR + id + CONF_TO_USE
                                        + PROPERTY_WEBSPHERE_WORKMANAGER_JNDI_NAME + ".");
                    }
                    if ((properties.getPropertyAsInt(PROPERTY_IDLE_WORKER_THREAD_TIMEOUT_MILLIS, Integer.MIN_VALUE) != Integer.MIN_VALUE) && warn)
                    {
                        Log.getLogger(getLogCategory()).warn(PROPERTY_IDLE_WORKER_THREAD_TIMEOUT_MILLIS + CANT_BE_FIND_SVR
                                        + id + CONF_TO_USE + PROPERTY_WEBSPHERE_WORKMANAGER_JNDI_NAME + ".");
                    }
                    if ((properties.getPropertyAsInt(PROPERTY_WORKER_THREAD_PRIORITY, Integer.MIN_VALUE) != Integer.MIN_VALUE) && warn)
                    {
                        Log.getLogger(getLogCategory()).warn(PROPERTY_WORKER_THREAD_PRIORITY + CANT_BE_FIND_SVR + id + CONF_TO_USE
                                        + PROPERTY_WEBSPHERE_WORKMANAGER_JNDI_NAME + ".");
                    }
                }
                catch (Exception e)
                {
                    // Localized exceptions from class loading propagate unchanged; every other
                    // failure is wrapped with the server id and class name as root cause.
                    if (e instanceof LocalizedException)
                    {
                        throw (LocalizedException)e;
                    }
                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage(ERR_MSG_MISSING_CLASS_AT_CREATE, new Object[]{id, WEBSPHERE_ASYNCHBEANS_WORKMANAGER_EXECUTOR_CLASSNAME});
                    ce.setRootCause(e);
                    throw ce;
                }
            }
            else
            {
                // With none of these keys present, the pool gets min 0, max Integer.MAX_VALUE, a
                // 60000 ms idle timeout and the class-load thread's priority.
                int minWorkerThreads = properties.getPropertyAsInt(PROPERTY_MIN_WORKER_THREADS, DEFAULT_MIN_WORKER_THREADS);
                int maxWorkerThreads = properties.getPropertyAsInt(PROPERTY_MAX_WORKER_THREADS, DEFAULT_MAX_WORKER_THREADS);
                int idleWorkerThreadTimeoutMillis = properties.getPropertyAsInt(PROPERTY_IDLE_WORKER_THREAD_TIMEOUT_MILLIS,
                    DEFAULT_IDLE_WORKER_THREAD_TIMEOUT_MILLIS);
                int workerThreadPriority = properties.getPropertyAsInt(PROPERTY_WORKER_THREAD_PRIORITY, DEFAULT_WORKER_THREAD_PRIORITY);
                executor = buildDefaultExecutor(minWorkerThreads, maxWorkerThreads, idleWorkerThreadTimeoutMillis, workerThreadPriority);
            }
            // Sends whichever executor was chosen through the setter's started and null checks.
            setExecutor(executor);

            SSLContextBuilder sslContextBuilder = null;
            String keyStoreFile = properties.getProperty(PROPERTY_KEYSTORE_FILE);

            // SSL is enabled only by keystore-file; every truststore and cipher key below is
            // ignored without it.
            if (keyStoreFile != null)
            {
                sslContextBuilder = new SSLContextBuilder();
                sslContextBuilder.setKeyStoreFile(keyStoreFile);
                String keyStoreType = properties.getProperty(PROPERTY_KEYSTORE_TYPE);
                if (keyStoreType != null)
                {
                    sslContextBuilder.setKeyStoreType(keyStoreType);
                }
                String keyStorePassword = properties.getProperty(PROPERTY_KEYSTORE_PASSWORD);
                if (keyStorePassword != null)
                {
                    sslContextBuilder.setKeyStorePassword(keyStorePassword);
                }
                String keyStorePasswordFile = properties.getProperty(PROPERTY_KEYSTORE_PASSWORD_FILE);
                if (keyStorePasswordFile != null)
                {
                    sslContextBuilder.setKeyStorePasswordFile(keyStorePasswordFile);
                }
                // The builder's current flag serves as the default, so an absent key leaves the
                // builder's own setting unchanged.
                boolean isKeyStorePasswordObfuscated = properties.getPropertyAsBoolean(PROPERTY_KEYSTORE_PASSWORD_OBFUSCATED,
                    sslContextBuilder.isKeyStorePasswordObfuscated());
                sslContextBuilder.setKeyStorePasswordObfuscated(isKeyStorePasswordObfuscated);
                String algorithm = properties.getProperty(PROPERTY_KEYSTORE_ALGORITHM);
                if (algorithm != null)
                {
                    sslContextBuilder.setAlgorithm(algorithm);
                }
                String alias = properties.getProperty(PROPERTY_ALIAS);
                if (alias != null)
                {
                    sslContextBuilder.setAlias(alias);
                }
                String protocol = properties.getProperty(PROPERTY_PROTOCOL);
                if (protocol != null)
                {
                    sslContextBuilder.setProtocol(protocol);
                }
                String trustStoreAlgorithm = properties.getProperty(PROPERTY_TRUSTSTORE_ALGORITHM);
                if (trustStoreAlgorithm != null)
                {
                    sslContextBuilder.setTrustStoreAlgorithm(trustStoreAlgorithm);
                }
                String trustStoreFile = properties.getProperty(PROPERTY_TRUSTSTORE_FILE);
                if (trustStoreFile != null)
                {
                    sslContextBuilder.setTrustStoreFile(trustStoreFile);
                }
                String trustStorePassword = properties.getProperty(PROPERTY_TRUSTSTORE_PASSWORD);
                if (trustStorePassword != null)
                {
                    sslContextBuilder.setTrustStorePassword(trustStorePassword);
                }
                boolean isTrustStorePasswordObfuscated = properties.getPropertyAsBoolean(PROPERTY_TRUSTSTORE_PASSWORD_OBFUSCATED,
                    sslContextBuilder.isTrustStorePasswordObfuscated());
                sslContextBuilder.setTrustStorePasswordObfuscated(isTrustStorePasswordObfuscated);
                String trustStoreType = properties.getProperty(PROPERTY_TRUSTSTORE_TYPE);
                if (trustStoreType != null)
                {
                    sslContextBuilder.setTrustStoreType(trustStoreType);
                }
                String passwordDeobfuscatorType = properties.getProperty(PROPERTY_PASSWORD_DEOBFUSCATOR);
                if (passwordDeobfuscatorType != null)
                {
                    // The class must provide a default constructor, since
                    // ClassUtil.createDefaultInstance is used.
                    Class deobfuscatorClass = ClassUtil.createClass(passwordDeobfuscatorType);
                    PasswordDeobfuscator instance = (PasswordDeobfuscator)ClassUtil.createDefaultInstance(deobfuscatorClass, null);
                    sslContextBuilder.setPasswordDeobfuscator(instance);
                }
                /*-------------------------------------------------------------
                 * If the enabledCipherSuites property is in the configuration 
                 * file then the cipherSuite property is expected to be one
                 * or more lines of the name of a cipher suite.
                 * 
                 * Explicitly tests to make sure each cipher suite is ok for
                 * the environment the process is running in, throwing a
                 * configuration exception if not.
                 *-----------------------------------------------------------*/
                ConfigMap enabledCipherSuites = properties.getPropertyAsMap(PROPERTY_ENABLED_CIPHER_SUITES, null);
                // An enabled-cipher-suites map with no cipher-suite entries leaves the builder's
                // suite list untouched.
                if (enabledCipherSuites != null)
                {
                    List<String> cipherSuites = enabledCipherSuites.getPropertyAsList(PROPERTY_CIPHER_SUITE, null);
                    if ((cipherSuites != null) && !cipherSuites.isEmpty())
                    {
                        // Builds a throwaway SSLContext from the settings gathered so far, so a
                        // bad keystore surfaces during initialize rather than at start.
                        SSLContext validationContext = sslContextBuilder.buildSSLContext();
                        SSLEngine validator = validationContext.createSSLEngine();

                        for (String suiteName : cipherSuites)
                        {
                            try
                            {
                                // Each suite is enabled on its own so that an
                                // IllegalArgumentException names exactly the unsupported suite.
                                validator.setEnabledCipherSuites(new String[]{suiteName});
                            }
                            catch (IllegalArgumentException e)
                            {
                                ConfigurationException ce = new ConfigurationException();
                                ce.setMessage(ERR_MSG_INVALID_CIPHER_SUITE, new Object[]{id, suiteName});
                                ce.setRootCause(e);
                                throw ce;
                            }
                        }

                        // Stored only after every suite has passed; one rejected name leaves the
                        // builder with no enabled-suite list.
                        sslContextBuilder.setEnabledCipherSuites(cipherSuites);
                    }
                }
            }
            if (sslContextBuilder != null)
                setSSLContextBuilder(sslContextBuilder);

            // A fresh SocketSettings whose getters provide the defaults for each socket key read
            // below.
            SocketSettings socketSettings = new SocketSettings();

            boolean keepAlive = properties.getPropertyAsBoolean(PROPERTY_SOCKET_KEEPALIVE_ENABLED, socketSettings.getKeepAlive());
            socketSettings.setKeepAlive(keepAlive);
            // This was an incorrect attribute name previously supported so it is retained for backwards compatibility
            keepAlive = properties.getPropertyAsBoolean(PROPERTY_SOCKET_KEEP_ALIVE_ENABLED, socketSettings.getKeepAlive());
            socketSettings.setKeepAlive(keepAlive);

            boolean OOBInline = properties.getPropertyAsBoolean(PROPERTY_SOCKET_OOBINLINE_ENABLED, socketSettings.getOOBInline());
            socketSettings.setOOBInline(OOBInline);

            // For example, a value of 5 sets linger to 5 seconds, while 0 or -1 keeps whatever
            // SocketSettings already holds.
            int linger = properties.getPropertyAsInt(PROPERTY_SOCKET_LINGER_SECONDS, socketSettings.getSoLinger());
            if (linger > 0)
            {
                socketSettings.setSoLinger(linger);
            }

            int receiveBuffer = properties.getPropertyAsInt(PROPERTY_SOCKET_RECEIVE_BUFFER_SIZE, socketSettings.getReceiveBufferSize());
            socketSettings.setReceiveBufferSize(receiveBuffer);

            int sendBuffer = properties.getPropertyAsInt(PROPERTY_SOCKET_SEND_BUFFER_SIZE, socketSettings.getSendBufferSize());
            socketSettings.setSendBufferSize(sendBuffer);

            boolean tcpNoDelay = properties.getPropertyAsBoolean(PROPERTY_SOCKET_TCPNODELAY_ENABLED, socketSettings.getTcpNoDelay());
            socketSettings.setTcpNoDelay(tcpNoDelay);

            int trafficClass = properties.getPropertyAsInt(PROPERTY_SOCKET_TRAFFIC_CLASS, socketSettings.getTrafficClass());
            socketSettings.setTrafficClass(trafficClass);

            setSocketSettings(socketSettings);

            // Each remaining scalar key falls back to the server's current getter value, so an
            // absent key re-applies the current setting.
            int acceptBacklog = properties.getPropertyAsInt(PROPERTY_ACCEPT_BACKLOG, getAcceptBacklog());
            setAcceptBacklog(acceptBacklog);

            // The -1 default is skipped, because setAcceptPriority would reject it as out of
            // range.
            int acceptPriority = properties.getPropertyAsInt(PROPERTY_ACCEPT_THREAD_PRIORITY, getAcceptPriority());
            if (acceptPriority != -1)
            {
                setAcceptPriority(acceptPriority);
            }

            // Applied only when present; the field otherwise stays "heap" and start picks the heap
            // manager.
            String connectionBufferType = properties.getProperty(PROPERTY_CONNECTION_BUFFER_TYPE);
            if (connectionBufferType != null)
            {
                setConnectionBufferType(connectionBufferType);
            }

            // The idle timeout is configured in minutes and stored in seconds
            int connectionIdleTimeoutMinutes = properties.getPropertyAsInt(PROPERTY_CONNECTION_IDLE_TIMEOUT_MINUTES,
                getConnectionIdleTimeoutSeconds());
            // Example: 5 minutes becomes 300 seconds and then 300000 ms; 0 minutes becomes 0
            // seconds, which the setter turns into -1, disabling the timeout.
            if (connectionIdleTimeoutMinutes != -1)
            {
                setConnectionIdleTimeoutSeconds(connectionIdleTimeoutMinutes * 60);
            }
            // Fall back on the legacy attribute name
            else
            {
                // The legacy key gets a literal -1 default and is applied only when it is set to
                // something other than -1.
                connectionIdleTimeoutMinutes = properties.getPropertyAsInt(PROPERTY_LEGACY_CONNECTION_IDLE_TIMEOUT_MINUTES, -1);
                if (connectionIdleTimeoutMinutes != -1)
                {
                    setConnectionIdleTimeoutSeconds(connectionIdleTimeoutMinutes * 60);
                }
            }

            int connectionReadBufferSize = properties.getPropertyAsInt(PROPERTY_CONNECTION_READ_BUFFER_SIZE, getConnectionReadBufferSize());
            setConnectionReadBufferSize(connectionReadBufferSize);

            int connectionWriteBufferSize = properties.getPropertyAsInt(PROPERTY_CONNECTION_WRITE_BUFFER_SIZE, getConnectionWriteBufferSize());
            setConnectionWriteBufferSize(connectionWriteBufferSize);

            // The default of -1 passes the setter's check, so an absent key is accepted.
            int maxConnectionCount = properties.getPropertyAsInt(PROPERTY_MAX_CONNECTION_COUNT, getMaxConnectionCount());
            setMaxConnectionCount(maxConnectionCount);

            boolean reuseAddressEnabled = properties.getPropertyAsBoolean(PROPERTY_REUSE_ADDRESS_ENABLED, isReuseAddressEnabled());
            setReuseAddressEnabled(reuseAddressEnabled);

            // Don't bother setting a mode switch on the SSLContextBuilder if
            // we aren't using SSL
            String authMode = properties.getProperty(PROPERTY_SSL_CLIENT_AUTHENTICATION_MODE);
            // don't call setClientAuth if the configuration param does not exist.
            if (authMode != null && sslContextBuilder != null)
            {
                // Lower-casing lets the builder compare the mode case-insensitively; it is skipped
                // when SSL is not configured.
                sslContextBuilder.setClientAuth(authMode.toLowerCase());
            }

            // An absent key re-applies the current count, by default the processor count.
            int reactorCount = properties.getPropertyAsInt(PROPERTY_REACTOR_COUNT, getReactorCount());
            setReactorCount(reactorCount);

            boolean reactorWrites = properties.getPropertyAsBoolean(PROPERTY_REACTOR_WRITES, getReactorWrites());
            setReactorWrites(reactorWrites);

            ConfigMap whitelist = properties.getPropertyAsMap(PROPERTY_WHITELIST, null);
            if (whitelist != null)
            {
                // buildAccessRules parses the whole list before any rule is added, so one invalid
                // entry adds none of that list's rules.
                List<AccessRule> rules = buildAccessRules(PROPERTY_WHITELIST, whitelist);
                int n = rules.size();
                for (int i = 0; i < n; i++)
                {
                    addWhiteListRule(rules.get(i));
                }
            }

            ConfigMap blacklist = properties.getPropertyAsMap(PROPERTY_BLACKLIST, null);
            if (blacklist != null)
            {
                // Mirrors the whitelist handling for the blacklist map.
                List<AccessRule> rules = buildAccessRules(PROPERTY_BLACKLIST, blacklist);
                int n = rules.size();
                for (int i = 0; i < n; i++)
                {
                    addBlackListRule(rules.get(i));
                }
            }

            // Set default http configuration values
            // This will be overridden by values present in config
            HttpProtocolSettings httpProtocolSettings = new HttpProtocolSettings();
            // These fallbacks apply only to keys missing inside an http block. With no http block
            // at all, the HttpProtocolSettings constructor defaults are used.
            ConfigMap httpConfig = properties.getPropertyAsMap(PROPERTY_HTTP_PROTOCOL, null);
            // Each key missing from the http block falls back to the literal or to the
            // HttpProtocolSettings constant shown.
            if (httpConfig != null)
            {
                httpProtocolSettings.setCrossDomainPath(httpConfig.getPropertyAsString("cross-domain-path", "crossdomain.xml"));
                httpProtocolSettings.setCrossDomainResponseHandler(httpConfig.getPropertyAsString("cross-domain-response-handler", null));
                httpProtocolSettings.setMaxRequestBodySize(httpConfig.getPropertyAsInt("max-request-body-size", HttpProtocolSettings.DEFAULT_MAX_REQUEST_BODY_SIZE));
                httpProtocolSettings.setMaxRequestLineSize(httpConfig.getPropertyAsInt("max-request-line-size", HttpProtocolSettings.DEFAULT_MAX_REQUEST_LINE_SIZE));
                httpProtocolSettings.setSessionCookieDomain(httpConfig.getPropertyAsString("session-cookie-domain", HttpProtocolSettings.DEFAULT_SESSION_COOKIE_DOMAIN));
                httpProtocolSettings.setSessionCookieHttpOnly(httpConfig.getPropertyAsBoolean("session-cookie-httponly", true));
                httpProtocolSettings.setSessionCookieMaxAge(httpConfig.getPropertyAsLong("session-cookie-maxage", HttpProtocolSettings.DEFAULT_SESSION_COOKIE_MAXAGE));
                httpProtocolSettings.setSessionCookieName(httpConfig.getPropertyAsString("session-cookie-name", "AMFSessionId"));
                httpProtocolSettings.setSessionCookiePath(httpConfig.getPropertyAsString("session-cookie-path", HttpProtocolSettings.DEFAULT_SESSION_COOKIE_PATH));
                httpProtocolSettings.setSessionTimeoutMinutes(httpConfig.getPropertyAsInt("session-timeout-minutes", HttpProtocolSettings.DEFAULT_SESSION_TIMEOUT_MINUTES));
            }
            // Registered under its protocol name; if settings with that name were added earlier,
            // the earlier ones are kept.
            addProtocolSettings(httpProtocolSettings);
        }
        else
        {
            // Set default configuration
            setExecutor(buildDefaultExecutor(DEFAULT_MIN_WORKER_THREADS, DEFAULT_MAX_WORKER_THREADS, DEFAULT_IDLE_WORKER_THREAD_TIMEOUT_MILLIS,
                DEFAULT_WORKER_THREAD_PRIORITY));
            // Without configuration the server still gets the default pool and default HTTP
            // settings, but it has no bind addresses until they are added.
            addProtocolSettings(new HttpProtocolSettings());
        }
    }

    /**
     * Does nothing when the timeout is disabled (-1); otherwise it stamps the period and the last
     * use time, then schedules the object. idleConnectionTimeoutManager exists only while the
     * server is started.
     */
    public void scheduleConnectionForTimeout(TimeoutAbstractObject connectionToTimeout)
    {
        if (connectionIdleTimeoutSeconds != -1)
        {
            connectionToTimeout.setTimeoutPeriod(connectionIdleTimeoutMillis);
            connectionToTimeout.updateLastUse();
            idleConnectionTimeoutManager.scheduleTimeout(connectionToTimeout);
        }
    }

    /*-------------------------------------------------------------------------
     * UnmanagedComponent API
     *-----------------------------------------------------------------------*/
    public void start()
    {
        // The started and starting flags are checked and set under lock, so only one caller goes
        // on to build the server.
        String id;
        synchronized (lock)
        {
            if (isStarted() || starting)
                return;

            starting = true;
            id = getId();
        }

        try
        {
            if (Log.isDebug())
                Log.getLogger(getLogCategory()).debug(SOCKT_SVR + id + "' is starting.");

            /*
             * A server needs something to configure, otherwise go ahead and
             * shutdown down our resources and log that the server will not
             * start.
             */
            if (protocolHandlerFactory == null)
            {
                // Without a protocol handler factory there is nothing to serve, so start clears
                // starting and releases the pool without ever marking the server started.
                if (Log.isWarn())
                    Log.getLogger(getLogCategory()).warn(SOCKT_SVR + id + "' will not start because no endpoints are configured to use it.");

                synchronized (lock)
                {
                    starting = false;
                }
                // Releases the thread pool built during initialize, so an unused server leaves no
                // worker threads running.
                shutdownExecutor();
                return;
            }

            /*-----------------------------------------------------------------
             * make sure we're ready to go
             *---------------------------------------------------------------*/
            validate();

            // validate has just ensured an executor exists, building a default one if a prior stop
            // had cleared it.
            Executor assignedExecutor = getExecutor();

            if (Log.isDebug())
                Log.getLogger(getLogCategory()).debug(SOCKT_SVR + id + "' is using an assigned executor of type: "
                                + assignedExecutor.getClass().getName());

            // Used to support default thread priority detection when using an
            // assigned executor.
            final String serverId = id;
            // The probe task runs on a pool thread so that its priority can be recorded as the
            // executor's default thread priority.
            final CountDownLatch doneSignal = new CountDownLatch(1);
            assignedExecutor.execute(new Runnable()
            {
                public void run()
                {
                    int threadPriority = Thread.currentThread().getPriority();

                    if (Log.isDebug())
                        Log.getLogger(getLogCategory()).debug(SOCKT_SVR + serverId + "' has determined the default thread priority for its executor to be "
                                        + threadPriority + ".");

                    setDefaultThreadPriority(threadPriority);
                    doneSignal.countDown();
                }
            });

            try
            {
                // await has no timeout, so start blocks until the executor actually runs the probe
                // task.
                doneSignal.await();
            }
            catch (InterruptedException e)
            {
                if (Log.isWarn())
                    Log.getLogger(getLogCategory()).warn(
                        SOCKT_SVR + id + "' was unable to determine the thread priority used by the "
                                        + "assigned executor so it will default to the current thread priority.");
                // On interruption the thread calling start supplies the priority instead of a pool
                // thread.
                setDefaultThreadPriority(Thread.currentThread().getPriority());
            }

            // The SSL context is built once here and shared by every connection that
            // buildConnection creates.
            if (sslContextBuilder != null)
            {
                sslContext = sslContextBuilder.buildSSLContext();
            }

            // Reached only when setConnectionBufferType never ran, because that setter creates the
            // manager itself.
            if (byteBufferManager == null)
            {
                // use proper manager if using the default implementation
                if (connectionBufferType.equals(BUFFER_TYPE_HEAP))
                    byteBufferManager = new HeapByteBufferManager();
                else if (connectionBufferType.equals(BUFFER_TYPE_DIRECT))
                    byteBufferManager = new DirectByteBufferManager();
            }

            /*-----------------------------------------------------------------
             * assign connection factory
             *---------------------------------------------------------------*/

            String factoryClassName = (sslContext == null) ? "flex.messaging.socketserver.ConnectionFactory"
                            : "flex.messaging.socketserver.SSLConnectionFactory";
            // The factory is loaded by name and needs a public no-argument constructor;
            // SSLConnectionFactory is chosen only when an SSL context exists.
            try
            {
                connectionFactory = (ConnectionFactory)ClassUtil.createClass(factoryClassName).newInstance();
            }
            catch (Exception e)
            {
                // The underlying reflection exception is not attached; only the id and class name
                // reach the message.
                LocalizedException le = new LocalizedException();
                le.setMessage(ERR_MSG_MISSING_CLASS, new Object[]{id, factoryClassName});
                throw le;
            }

            /*-----------------------------------------------------------------
             * build timeout manager
             *---------------------------------------------------------------*/

            idleConnectionTimeoutManager = new TimeoutManager(new ThreadFactory()
            {

                // The counter is touched only inside the synchronized newThread, so timeout
                // threads get distinct suffixes starting at 1.
                int counter = 1;

                public synchronized Thread newThread(Runnable runnable)
                {
                    final Thread t = new Thread(runnable);
                    t.setName(getId() + "-IdleConnectionTimeoutThread-" + counter++);
                    return t;
                }

            });

            /*-----------------------------------------------------------------
             * create reactor array and start each reactor
             *---------------------------------------------------------------*/

            reactors = new Reactor[reactorCount];
            // Reactors are named Reactor1 to ReactorN; the array is assigned before the loop, so
            // stop can stop the reactors started so far if a later one fails.
            for (int i = 0; i < reactorCount; i++)
            {
                Reactor reactor = new Reactor(this, "Reactor" + (i + 1), getReactorWrites());
                reactor.start();

                reactors[i] = reactor;
            }

            /*-----------------------------------------------------------------
             * Build the accept threads
             *---------------------------------------------------------------*/

            acceptors = new HashMap<BindSocketAddress, Acceptor>();

            // build acceptor for each bind socket address and start it
            int i = 0;
            // Iterates the same bindSet instance that validate walked, so index i lines up with
            // acceptorSpecificSocketSettings[i].
            for (BindSocketAddress bindSocketAddress : bindSet)
            {
                // A null slot, left by a failed probe bind, gives that acceptor null settings even
                // though socketSettings is set.
                Acceptor acceptor = (socketSettings != null) ? new Acceptor(this, "Acceptor" + (i + 1), bindSocketAddress,
                    acceptorSpecificSocketSettings[i]) : new Acceptor(this, "Acceptor" + (i + 1), bindSocketAddress, null);

                acceptor.start();
                // The map is keyed by bind address so that startOrStopAcceptor can later add or
                // remove a single acceptor.
                acceptors.put(bindSocketAddress, acceptor);
                i++;
            }

            synchronized (lock)
            {
                starting = false;
                // Marking the server started under lock ends the window in which the setters were
                // still open.
                setStarted(true);
            }

            if (Log.isDebug())
            {
                Log.getLogger(getLogCategory()).debug(SOCKT_SVR + id + "' has started.");
            }
        }
        catch (RuntimeException e)
        {
            if (Log.isError())
                Log.getLogger(getLogCategory()).error(SOCKT_SVR + id + "' failed to start.", e);

            synchronized (lock)
            {
                starting = false;
                // started is set directly rather than through setStarted, so the stop call below
                // passes its isStarted guard.
                started = true; // Set true so we can stop components
                // already started.
            }

            // stop tears down whatever start built before the failure, and the original exception
            // is then rethrown.
            stop();
            throw e;
        }
    }

    public void stop()
    {
        String id;
        synchronized (lock)
        {
            // A server that is not started, or already stopping, returns at once; this also makes
            // repeated stop calls harmless.
            if (!isStarted() || stopping)
                return;

            stopping = true;
            id = getId();
        }

        try
        {
            if (Log.isDebug())
                Log.getLogger(getLogCategory()).debug(SOCKT_SVR + id + "' is stopping.");

            /*-----------------------------------------------------------------
             * no need to synchronize since we made our only call to acceptors
             *---------------------------------------------------------------*/
            if (acceptors != null)
            {
                // Acceptors are stopped first, so no new channels arrive while the reactors shut
                // down.
                for (Acceptor acceptor : acceptors.values())
                {
                    if (acceptor != null)
                        acceptor.stop();
                }

                acceptors = null;
            }

            if (reactors != null)
            {
                // reactorCount cannot change while started, so it still matches the array length
                // set in start.
                for (int i = 0; i < reactorCount; i++)
                {
                    if (reactors[i] != null)
                        reactors[i].stop();
                }

                reactors = null;
            }

            if (idleConnectionTimeoutManager != null)
            {
                // The timeout manager is shut down and cleared, so scheduleConnectionForTimeout
                // must not run after stop.
                idleConnectionTimeoutManager.shutdown();
                idleConnectionTimeoutManager = null;
            }

            // Only a DefaultThreadPoolExecutor is shut down here; an executor supplied by the
            // caller or built from a work manager is left running.
            shutdownExecutor();
            // Clears the valid flag so that the next start validates and re-snapshots the bind set
            // again.
            invalidate();

            synchronized (lock)
            {
                stopping = false;
                setStarted(false);
            }

            if (Log.isDebug())
                Log.getLogger(getLogCategory()).debug(SOCKT_SVR + id + "' has stopped.");
        }
        catch (RuntimeException e)
        {
            // Only stopping is cleared on failure, so the server still reports itself as started
            // and a later stop can retry.
            synchronized (lock)
            {
                stopping = false;
            }

            if (Log.isError())
                Log.getLogger(getLogCategory()).error(SOCKT_SVR + id + "' failed to stop.", e);

            throw e;
        }
    }

    /*-------------------------------------------------------------------------
     * Package protected methods
     *-----------------------------------------------------------------------*/

    Connection buildConnection(SocketChannel clientSocketChannel, SelectionKey key, Reactor reactor)
    {
        // Every argument is fixed while the server is started, so connections built by different
        // reactors share one configuration.
        Connection conn = connectionFactory.getInstance(clientSocketChannel, key, reactor, byteBufferManager, connectionReadBufferSize,
            connectionWriteBufferSize, logCategory, sslContext, sslContextBuilder, protocolHandlerFactory);

        if (Log.isDebug())
            Log.getLogger(getLogCategory()).debug(SOCKT_SVR + id + "' has accepted new Connection '" + conn.getId() + "'.");

        // The connection is scheduled for idle timeout before it enters HANDSHAKING_STATE, so its
        // idle clock starts at accept time.
        scheduleConnectionForTimeout(conn);
        conn.setState(Connection.HANDSHAKING_STATE);
        return conn;
    }

    /**
     * Round robin between list of available reactors to register the given
     * socket channel.
     */
    void registerSocketConnection(SocketChannel clientSocketChannel)
    {
        // Each reactor receives two consecutive channels before the index moves on. With three
        // reactors, registrations go R0, R0, R1, R1, R2, R2, then R0 again.
        Reactor reactor;

        if (reactorCount > 1)
        {
            /*-----------------------------------------------------------------
             * This could be an AtomicStampedReference to allow CAS style
             * updates but I'll keep this code simple until it is proven to be 
             * a hot spot (I don't think it will be).
             *---------------------------------------------------------------*/

            synchronized (reactors)
            {
                // Synchronizing on the reactors array keeps nextReactor and reactorRegisteredOnce
                // consistent across concurrent acceptors.
                reactor = reactors[nextReactor];

                if (reactorRegisteredOnce)
                {
                    /*---------------------------------------------------------
                     * advance the round robin index
                     *-------------------------------------------------------*/

                    nextReactor = ++nextReactor % reactorCount;
                    reactorRegisteredOnce = false;
                }
                else
                {
                    reactorRegisteredOnce = true;
                }
            }
        }
        else
        {
            // With a single reactor no round robin state is touched.
            reactor = reactors[0];
        }

        // The registration call runs outside the synchronized block, so a slow reactor does not
        // hold up other acceptors.
        reactor.registerSocketConnection(clientSocketChannel);
    }

    /*------------------------------------------------------------------------
     * screens socket channels accepted by the Acceptor and returns false if
     * rejected
     *----------------------------------------------------------------------*/

    boolean screenSocketConnection(SocketChannel clientSocketChannel)
    {
        final SocketAddress remoteAddress = clientSocketChannel.socket().getRemoteSocketAddress();
        // The cast assumes a TCP socket channel, whose remote address is an InetSocketAddress.
        final InetAddress address = ((InetSocketAddress)remoteAddress).getAddress();

        /*--------------------------------------------
         * test address against black-listed access rules 
         *------------------------------------------*/

        Iterator<AccessRule> iter = getBlackListRuleIterator();
        // The blacklist is checked first, so an address matching any blacklist rule is rejected
        // even when a whitelist rule would also match.
        while (iter.hasNext())
        {
            final AccessRule rule = iter.next();

            if (rule.execute(address))
            {
                if (Log.isDebug())
                    Log.getLogger(getLogCategory())
                                    .debug(SOCKT_SVR + id + "' rejected connection from address '" + address.toString()
                                                    + "'; it matches the following black-list entry: " + rule.toString() + ".");

                return false;
            }
        }

        /*--------------------------------------------
         * test address against white-listed allow rules 
         *------------------------------------------*/

        boolean whiteListExists = false;
        // A non-empty whitelist admits only matching addresses, while an empty one admits anyone
        // not blacklisted. For example, with a single whitelist pattern rule, a non-matching
        // address returns false.
        Iterator<AccessRule> iter1 = getWhiteListRuleIterator();
        while (iter1.hasNext())
        {
            if (!whiteListExists)
                whiteListExists = true;

            final AccessRule rule = iter1.next();

            if (rule.execute(address))
                return true;
        }

        // Reached only when no whitelist rule matched: true when the whitelist is empty, false
        // when it has entries.
        return !whiteListExists;
    }

    /*-------------------------------------------------------------------------
     * Protected and package protected interface:
     *
     * These methods are exposed to the management subclasses but should not be
     * considered a part of the public API for this server.
     *-----------------------------------------------------------------------*/

    protected void blockNullAssignment(String propertyName)
    {
        // Always throws, and setters use it to reject null values.
        ConfigurationException ce = new ConfigurationException();
        ce.setMessage(ERR_MSG_NULL_COMPONENT_PROPERTY, new Object[]{propertyName});
        throw ce;
    }

    /**
     * Always throws; validate uses it for a missing id, an empty bind set or an unset port.
     */
    protected void blockStartForMissingProperty(String propertyName)
    {
        ConfigurationException ce = new ConfigurationException();
        ce.setMessage(ERR_MSG_PROPERTY_MUST_BE_ASSIGNED_BEFORE_START, new Object[]{propertyName});
        throw ce;
    }

    /**
     * Builds the IP address and pattern matching rules for the white list and
     * black list property settings.
     */
    protected List<AccessRule> buildAccessRules(String listName, ConfigMap config)
    {
        // An absent key yields null, which the loops below skip, so a list map with neither key
        // produces an empty rule list.
        final List<String> ipAddresses = config.getPropertyAsList(PROPERTY_IP_ADDRESS_RULE, null);
        final List<String> ipPatterns = config.getPropertyAsList(PROPERTY_IP_ADDRESS_PATTERN_RULE, null);

        final List<AccessRule> rules = new ArrayList<AccessRule>();

        if (ipAddresses != null)
        {
            for (String ip : ipAddresses)
            {
                AccessRule rule;
                try
                {
                    // The presence of ':' is the only test for IPv6, so an entry like "fe80::1"
                    // becomes an IPv6AccessRule.
                    if (ip.indexOf(":") == -1)
                        rule = new IPv4AccessRule(ip);
                    else
                        rule = new IPv6AccessRule(ip);

                    rules.add(rule);
                }
                catch (Exception e)
                {
                    ConfigurationException ce = new ConfigurationException();
                    if (listName.equals(PROPERTY_WHITELIST))
                    {
                        ce.setMessage(ERR_MSG_WHITELIST_IP_NOT_VALID, new Object[]{ip});
                    }
                    else if (listName.equals(PROPERTY_BLACKLIST))
                    {
                        ce.setMessage(ERR_MSG_BLACKLIST_IP_NOT_VALID, new Object[]{ip});
                    }

                    throw ce;
                }
            }
        }

        if (ipPatterns != null)
        {
            for (String ip : ipPatterns)
            {
                try
                {
                    AccessRule rule;

                    // The catch-all pattern ".*" adds both an IPv4 and an IPv6 pattern rule, so it
                    // matches addresses of either family.
                    if (ip.equals(".*"))
                    {
                        rules.add(new IPv4PatternAccessRule(ip));
                        rules.add(new IPv6PatternAccessRule(ip));
                    }
                    else
                    {
                        if (ip.indexOf(":") == -1)
                            rule = new IPv4PatternAccessRule(ip);
                        else
                            rule = new IPv6PatternAccessRule(ip);

                        rules.add(rule);
                    }
                }
                catch (PatternSyntaxException pse)
                {
                    ConfigurationException ce = new ConfigurationException();
                    if (listName.equals(PROPERTY_WHITELIST))
                    {
                        ce.setMessage(ERR_MSG_WHITELIST_IP_NOT_VALID, "pattern", new Object[]{ip});
                    }
                    else if (listName.equals(PROPERTY_BLACKLIST))
                    {
                        ce.setMessage(ERR_MSG_BLACKLIST_IP_NOT_VALID, "pattern", new Object[]{ip});
                    }

                    ce.setRootCause(pse);
                    throw ce;
                }
            }
        }

        return rules;
    }

    /**
     * A configured maximum sets core equal to max and uses an unbounded queue. For example, max 20
     * runs exactly 20 threads and queues extra tasks; the default maximum uses a SynchronousQueue,
     * so each task either takes an idle thread or gets a new one.
     */
    protected Executor buildDefaultExecutor(int minWorkerThreads, int maxWorkerThreads, int idleWorkerThreadTimeoutMillis,
                    int workerThreadPriority)
    {
        BlockingQueue<Runnable> queue;
        // The default maximum is also the marker, so an explicit Integer.MAX_VALUE behaves like an
        // unset maximum and min is not overridden.
        if (maxWorkerThreads != DEFAULT_MAX_WORKER_THREADS)
        {
            minWorkerThreads = maxWorkerThreads; // ensures core threads ==
            // max threads
            queue = new LinkedBlockingQueue<Runnable>(); // to force thread
            // pool to use
            // core threads
        }
        else
        {
            // to force thread pool to queue and use max threads
            queue = new SynchronousQueue<Runnable>();
        }

        // The server id at call time becomes the thread-name prefix; initialize calls setId before
        // building the pool.
        final String workerThreadNameBase = id;
        final int priority = workerThreadPriority;
        return new DefaultThreadPoolExecutor(minWorkerThreads, maxWorkerThreads, idleWorkerThreadTimeoutMillis, TimeUnit.MILLISECONDS, queue,
                        new ThreadFactory()
                        {
                            // counter is pre-incremented inside the synchronized newThread, so
                            // names start at -WorkerThread-1 and never repeat.
                            long counter;

                            public synchronized Thread newThread(Runnable task)
                            {
                                final Thread workerThread = new Thread(task);
                                workerThread.setName(workerThreadNameBase + "-WorkerThread-" + ++counter);
                                workerThread.setPriority(priority);
                                return workerThread;
                            }
                        });
    }

    /**
     * Paired with validate, which sets the flag back to true on the next start.
     */
    protected void invalidate()
    {
        setValid(false);
    }

    /**
     * Clears the field after shutdownNow, so validate builds a fresh default pool on the next
     * start.
     */
    protected void shutdownExecutor()
    {
        if (executor instanceof DefaultThreadPoolExecutor)
        {
            ((DefaultThreadPoolExecutor)executor).shutdownNow();
            executor = null;
        }
    }

    /**
     * Must run before anything in start reads bindSet or acceptorSpecificSocketSettings, because
     * it creates both.
     */
    protected void validate()
    {
        if (id == null)
        {
            blockStartForMissingProperty("id");
        }

        // A server with no bind addresses cannot start, so an address has to be added before
        // start.
        if (fullBindSet.isEmpty())
        {
            blockStartForMissingProperty("bindSocketAddress");
        }

        // The snapshot copied here is what start iterates; later changes to fullBindSet reach
        // acceptors only through startOrStopAcceptor.
        bindSet = new HashSet<BindSocketAddress>(fullBindSet.keySet());

        // The array is created only when socket settings exist; otherwise start never indexes it.
        if (socketSettings != null)
            acceptorSpecificSocketSettings = new SocketSettings[bindSet.size()];

        int i = 0;

        /*---------------------------------------------------------------------
         * The purpose of this code is simply to attempt to validate that the 
         * socket configuration settings will work by creating a server socket 
         * and applying the desired options. If it cannot be applied, don't use
         * it if it can be applied use it but don't allow anymore manipulation 
         * after it has been validated - that is handled by storing a copy of 
         * the assigned SocketSettings object and cloning it when it is needed 
         * for updates.
         *-------------------------------------------------------------------*/

        for (BindSocketAddress bindSocketAddress : bindSet)
        {
            // A port of -1 marks an address whose port was never set.
            if (bindSocketAddress.getPort() == -1)
            {
                blockStartForMissingProperty("bindSocketAddress.port");
            }

            // a loop runs as many times as there are bind socket addresses
            if (socketSettings != null)
            {
                // Each address is probed with its own duplicate, so the settings kept per acceptor
                // can differ by address.
                SocketSettings ss = socketSettings.duplicate();

                InetSocketAddress serverSocketAddress = new InetSocketAddress(bindSocketAddress.getAddress(), bindSocketAddress.getPort());

                ServerSocket serverSocket = null;

                try
                {
                    // A short-lived server socket is bound only to test the settings and is closed
                    // in the finally block.
                    serverSocket = new ServerSocket();
                    // Need to set the reuse address on the server socket so it
                    // can be immediately rebound even though it has unclosed
                    // client connections bound to it
                    serverSocket.setReuseAddress(true);
                    // Binds to the real address and port. An IOException here, for example because
                    // the port is in use, is only logged, and that address's slot stays null.
                    serverSocket.bind(serverSocketAddress);

                    // Passes the probe socket to the duplicate's validate; an IOException from it
                    // or from bind leaves this slot null.
                    ss.validate(serverSocket);

                    // set the updated socket settings in the array
                    if (acceptorSpecificSocketSettings != null)
                    {
                        // Slot i matches the position of this address in bindSet's iteration
                        // order.
                        acceptorSpecificSocketSettings[i] = ss;
                    }
                }
                catch (IOException e)
                {
                    // A failed probe is only logged and does not stop start; that acceptor simply
                    // gets null settings.
                    if (Log.isWarn())
                    {
                        Log.getLogger(getLogCategory()).warn(
                                        SOCKT_SVR + id + "' failed to pre-validate desired socket settings for BindSocketAddress: "
                                                        + bindSocketAddress, e);
                    }
                }
                finally
                {
                    // The probe socket is always closed, which frees the port for the acceptor
                    // that start creates next.
                    if (serverSocket != null)
                    {
                        try
                        {
                            // A failure to close the probe is also only logged, and validation
                            // continues with the next address.
                            serverSocket.close();
                        }
                        catch (IOException e)
                        {
                            if (Log.isWarn())
                            {
                                Log.getLogger(getLogCategory()).warn("SocketServer '" + id
                                                + "' failed to close server socket used to validate socket settings at BindSocketAddress: "
                                                + bindSocketAddress, e);
                            }
                        }
                    }
                }
            }
            // One slot per address, whether or not its probe bound, as start counts them.
            i++;
        }

        // The executor is null after a prior stop has shut down a default pool; a new default pool
        // is built so that a restart has workers.
        if (executor == null)
        {
            setExecutor(buildDefaultExecutor(DEFAULT_MIN_WORKER_THREADS, DEFAULT_MAX_WORKER_THREADS, DEFAULT_IDLE_WORKER_THREAD_TIMEOUT_MILLIS,
                DEFAULT_WORKER_THREAD_PRIORITY));
        }

        // Marked valid only after every address has been checked and an executor exists.
        setValid(true);
    }

    private void startAcceptor(BindSocketAddress bindSocketAddress)
    {
        // Also used before start; startOrStopAcceptor returns at once unless the server is
        // started.
        startOrStopAcceptor(true, bindSocketAddress);
    }

    private void stopAcceptor(BindSocketAddress bindSocketAddress)
    {
        startOrStopAcceptor(false, bindSocketAddress);
    }

    /**
     * Recomputes bindSet from fullBindSet and compares sizes to confirm that the requested add or
     * remove really changed the set before touching the acceptors map.
     */
    private void startOrStopAcceptor(boolean start, BindSocketAddress bindSocketAddress)
    {
        if (!isStarted())
            return;

        Acceptor acceptor = null;
        synchronized (lock)
        {
            // A null or empty bind set counts as zero.
            final int currentBindSetCount = ((bindSet == null) || bindSet.isEmpty()) ? 0 : bindSet.size();
            // Update the set of socket addresses to bind
            bindSet = new HashSet<BindSocketAddress>(fullBindSet.keySet());
            final int newBindSetCount = ((bindSet == null) || bindSet.isEmpty()) ? 0 : bindSet.size();

            // For example, adding a third address raises the count from 2 to 3, which counts as
            // changed for a start, and an unchanged count does nothing.
            boolean bindSetChangedAsRequested = (start) ? (newBindSetCount > currentBindSetCount) : (newBindSetCount < currentBindSetCount);

            // On start a new acceptor is created and added to the map; on stop it is removed from
            // the map. Both run under the lock, and it is then started or stopped outside the lock.
            if (bindSetChangedAsRequested)
            {
                if (start)
                {
                    // The new acceptor is named after the new set size and gets an unprobed
                    // duplicate of the server socket settings.
                    acceptor = new Acceptor(this, "Acceptor" + newBindSetCount, bindSocketAddress,
                        (socketSettings != null) ? socketSettings.duplicate() : null);
                    acceptors.put(bindSocketAddress, acceptor);
                }
                else
                {
                    // Removal returns null when no acceptor was registered under that address
                    // instance, and then nothing is stopped.
                    acceptor = acceptors.remove(bindSocketAddress);
                }
            }
        }

        // Start and stop run outside the lock, so a slow acceptor start or stop does not block
        // other threads using `lock`.
        if (acceptor != null)
        {
            if (start)
                acceptor.start();
            else
                acceptor.stop();
        }
    }

}
