package flex.messaging.socketserver.config;

import flex.messaging.log.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * The options applied to every socket a socket server accepts. A value of -1 for the linger time,
 * the buffer sizes and the traffic class leaves the system default in place.
 */
public class SocketSettings
{
    private static final String LOG_CATEGORY = "SocketServer.General";

    private boolean keepAlive;
    private boolean oobInline;
    private int soLinger = -1;
    private int receiveBufferSize = -1;
    private int sendBufferSize = -1;
    private boolean tcpNoDelay;
    private int trafficClass = -1;

    /**
     * Creates settings that keep every system default.
     */
    public SocketSettings()
    {
    }

    /**
     * @return A copy of these settings.
     */
    public SocketSettings duplicate()
    {
        SocketSettings copy = new SocketSettings();
        copy.keepAlive = keepAlive;
        copy.oobInline = oobInline;
        copy.soLinger = soLinger;
        copy.receiveBufferSize = receiveBufferSize;
        copy.sendBufferSize = sendBufferSize;
        copy.tcpNoDelay = tcpNoDelay;
        copy.trafficClass = trafficClass;
        return copy;
    }

    /**
     * Tries the settings: the receive buffer size on the bound server socket, the other options on
     * an unconnected socket. An option the system refuses is reset to its default, so it is not
     * applied later; the buffer sizes keep the value the system actually granted.
     *
     * @param serverSocket A server socket bound to the address the settings will be used at.
     * @throws IOException When the probe socket can not be created.
     */
    public void validate(ServerSocket serverSocket) throws IOException
    {
        if (receiveBufferSize > 0)
        {
            try
            {
                serverSocket.setReceiveBufferSize(receiveBufferSize);
                receiveBufferSize = serverSocket.getReceiveBufferSize();
            }
            catch (SocketException e)
            {
                refused("receive buffer size " + receiveBufferSize, e);
                receiveBufferSize = -1;
            }
        }
        Socket probe = new Socket();
        try
        {
            try
            {
                probe.setKeepAlive(keepAlive);
            }
            catch (SocketException e)
            {
                refused("keep alive", e);
                keepAlive = false;
            }
            try
            {
                probe.setOOBInline(oobInline);
            }
            catch (SocketException e)
            {
                refused("OOB inline", e);
                oobInline = false;
            }
            try
            {
                probe.setTcpNoDelay(tcpNoDelay);
            }
            catch (SocketException e)
            {
                refused("TCP no delay", e);
                tcpNoDelay = false;
            }
            if (soLinger >= 0)
            {
                try
                {
                    probe.setSoLinger(true, soLinger);
                }
                catch (SocketException | IllegalArgumentException e)
                {
                    refused("linger " + soLinger, e);
                    soLinger = -1;
                }
            }
            if (sendBufferSize > 0)
            {
                try
                {
                    probe.setSendBufferSize(sendBufferSize);
                    sendBufferSize = probe.getSendBufferSize();
                }
                catch (SocketException | IllegalArgumentException e)
                {
                    refused("send buffer size " + sendBufferSize, e);
                    sendBufferSize = -1;
                }
            }
            if (trafficClass >= 0)
            {
                try
                {
                    probe.setTrafficClass(trafficClass);
                }
                catch (SocketException | IllegalArgumentException e)
                {
                    refused("traffic class " + trafficClass, e);
                    trafficClass = -1;
                }
            }
        }
        finally
        {
            probe.close();
        }
    }

    /**
     * Applies the settings to an accepted socket.
     *
     * @param socket The accepted socket.
     * @throws SocketException When the system refuses an option.
     */
    public void apply(Socket socket) throws SocketException
    {
        socket.setKeepAlive(keepAlive);
        socket.setOOBInline(oobInline);
        socket.setTcpNoDelay(tcpNoDelay);
        if (soLinger >= 0)
            socket.setSoLinger(true, soLinger);
        if (receiveBufferSize > 0)
            socket.setReceiveBufferSize(receiveBufferSize);
        if (sendBufferSize > 0)
            socket.setSendBufferSize(sendBufferSize);
        if (trafficClass >= 0)
            socket.setTrafficClass(trafficClass);
    }

    private void refused(String option, Exception e)
    {
        if (Log.isWarn())
            Log.getLogger(LOG_CATEGORY).warn("The socket option '" + option + "' can not be applied and is left at its default.", e);
    }

    /** @return Whether TCP keep alive is on. */
    public boolean getKeepAlive()
    {
        return keepAlive;
    }

    /** @param value Whether TCP keep alive is on. */
    public void setKeepAlive(boolean value)
    {
        keepAlive = value;
    }

    /** @return Whether urgent data is received inline. */
    public boolean getOOBInline()
    {
        return oobInline;
    }

    /** @param value Whether urgent data is received inline. */
    public void setOOBInline(boolean value)
    {
        oobInline = value;
    }

    /** @return The linger time in seconds, or -1 when lingering is off. */
    public int getSoLinger()
    {
        return soLinger;
    }

    /** @param value The linger time in seconds, or -1 to turn lingering off. */
    public void setSoLinger(int value)
    {
        soLinger = value;
    }

    /** @return The receive buffer size, or -1 for the system default. */
    public int getReceiveBufferSize()
    {
        return receiveBufferSize;
    }

    /** @param value The receive buffer size, or -1 for the system default. */
    public void setReceiveBufferSize(int value)
    {
        receiveBufferSize = value;
    }

    /** @return The send buffer size, or -1 for the system default. */
    public int getSendBufferSize()
    {
        return sendBufferSize;
    }

    /** @param value The send buffer size, or -1 for the system default. */
    public void setSendBufferSize(int value)
    {
        sendBufferSize = value;
    }

    /** @return Whether Nagle's algorithm is off. */
    public boolean getTcpNoDelay()
    {
        return tcpNoDelay;
    }

    /** @param value Whether Nagle's algorithm is off. */
    public void setTcpNoDelay(boolean value)
    {
        tcpNoDelay = value;
    }

    /** @return The IP traffic class, or -1 for the system default. */
    public int getTrafficClass()
    {
        return trafficClass;
    }

    /** @param value The IP traffic class, or -1 for the system default. */
    public void setTrafficClass(int value)
    {
        trafficClass = value;
    }

    @Override
    public String toString()
    {
        return "SocketSettings[keepAlive=" + keepAlive + ", oobInline=" + oobInline + ", soLinger=" + soLinger
                + ", receiveBufferSize=" + receiveBufferSize + ", sendBufferSize=" + sendBufferSize + ", tcpNoDelay=" + tcpNoDelay
                + ", trafficClass=" + trafficClass + "]";
    }
}
