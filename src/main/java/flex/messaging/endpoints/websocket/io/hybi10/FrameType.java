/*
 * Lists frame kinds by opcode and marks text, binary and continuation as data frames; every other
 * kind, reserved included, counts as a control frame.
 */
package flex.messaging.endpoints.websocket.io.hybi10;

public enum FrameType
{
    BINARY(true),
    CONTINUATION(true),
    CLOSE(false),
    PING(false),
    PONG(false),
    RESERVED(false),
    TEXT(true);
    
    private boolean isDataFrame;
    
    private FrameType(boolean isDataFrame)
    {
        this.isDataFrame = isDataFrame;
    }
    
    public boolean isDataFrame()
    {
        return this.isDataFrame;
    }
    
    public boolean isControlFrame()
    {
        return !this.isDataFrame;
    }
    
    /**
     * Opcodes 3 to 7 and 11 to 15 give RESERVED, while any value outside 0 to 15, such as 16,
     * throws with the opcode written in binary, here "10000".
     */
    public static FrameType valueOf(byte opcode)
    {
        switch (opcode)
        {
            case 0:
                return CONTINUATION;
            case 1:
                return TEXT;
            case 2:
                return BINARY;
            case 8:
                return CLOSE;
            case 9:
                return PING;
            case 10:
                return PONG;
            default:
                if ((opcode >= 3 && opcode <= 7) || (opcode >= 11 && opcode <= 15))
                {
                    return RESERVED;
                }
                else
                {
                    throw new IllegalArgumentException("Unknown Opcode: " + Integer.toString(opcode, 2));
                }
        }
    }
}
