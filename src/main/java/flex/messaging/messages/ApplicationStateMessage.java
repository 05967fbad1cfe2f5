package flex.messaging.messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * ApplicationStateMessage specific message class.
 * Applications send these messages to report changes in their state to the
 * server.
 * 
 */
public class ApplicationStateMessage extends AsyncMessage
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------
    
    public ApplicationStateMessage()
    {
    }
    
    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------
    
    public String getDeviceReportedConnectivityStatus()
    {
        // Returns the stored reference as is. The same applies to the other getters.
        return deviceReportedConnectivityStatus;
    }
    
    public void setDeviceReportedConnectivityStatus(String deviceReportedConnectivityStatus)
    {
        this.deviceReportedConnectivityStatus = deviceReportedConnectivityStatus;
    }
    
    public String getApplicationState()
    {
        return applicationState;
    }
    
    public void setApplicationState(String applicationState)
    {
        this.applicationState = applicationState;
    }
    
    public String getDeviceConnectivity()
    {
        return deviceConnectivity;
    }
    
    public void setDeviceConnectivity(String deviceConnectivity)
    {
        this.deviceConnectivity = deviceConnectivity;
    }
    
    /**
     * Returns the map itself, not a copy. Changes made by the caller change this message.
     */
    public Map<String, String> getApplicationConfiguration()
    {
        return applicationConfiguration;
    }
    
    public void setApplicationConfiguration(Map<String, String> applicationConfiguration)
    {
        this.applicationConfiguration = applicationConfiguration;
    }
    
    public void writeSmallMessage(ObjectOutputStream out) throws IOException
    {
        // Only this class's fields are written, in a fixed order; the superclasses have no such
        // method to chain to. readSmallMessage must read them back in exactly this order.
        // writeUTF rejects null and strings whose modified UTF-8 encoding exceeds 65535 bytes. All
        // three strings must be set and within that size before writing.
        out.writeUTF(deviceReportedConnectivityStatus);
        out.writeUTF(applicationState);
        out.writeUTF(deviceConnectivity);
        // writeObject accepts null. A non-null map and its contents must be Serializable.
        out.writeObject(applicationConfiguration);
    }
    
    @SuppressWarnings("unchecked")
    public void readSmallMessage(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        deviceReportedConnectivityStatus = in.readUTF();
        applicationState = in.readUTF();
        deviceConnectivity = in.readUTF();
        // The cast is unchecked. Keys and values that are not Strings only fail later, when they
        // are used as Strings.
        applicationConfiguration = (Map<String,String>) in.readObject();
    }
    
    
    //--------------------------------------------------------------------------
    //
    // Protected Members
    //
    //--------------------------------------------------------------------------
    
    /**
     * unique class version id for marshalling between client and server.
     */
    private static final long serialVersionUID = -8818443606539969744L;
    
    protected String deviceReportedConnectivityStatus;
    protected String applicationState;
    protected String deviceConnectivity;
    protected Map<String, String> applicationConfiguration;
}
