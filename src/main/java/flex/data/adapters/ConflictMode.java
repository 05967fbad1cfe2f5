package flex.data.adapters;

/**
 * Conflict detection modes of an assembler, by name and by code: "NONE" (0) detects no conflicts,
 * "PROPERTY" (1) fails when a changed property differs on the server, "OBJECT" (2) fails when any
 * property differs on the server.
 */
public final class ConflictMode
{
    /** No conflict detection. */
    public static final int NONE = 0;

    /** Conflict when a property the client changed differs on the server. */
    public static final int PROPERTY = 1;

    /** Conflict when any property differs on the server. */
    public static final int OBJECT = 2;

    private static final String[] NAMES = {"NONE", "PROPERTY", "OBJECT"};

    private ConflictMode()
    {
    }

    /**
     * Returns the code of a mode name, ignoring case.
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public static int getConflictMode(String name)
    {
        for (int i = 0; i < NAMES.length; i++)
        {
            if (NAMES[i].equalsIgnoreCase(name.trim()))
                return i;
        }
        throw new IllegalArgumentException("Unknown conflict mode '" + name + "'; expected NONE, PROPERTY or OBJECT.");
    }

    /**
     * Returns the name of a mode code.
     *
     * @throws IllegalArgumentException for an unknown code
     */
    public static String getConflictMode(int mode)
    {
        if (mode < 0 || mode >= NAMES.length)
            throw new IllegalArgumentException("Unknown conflict mode " + mode);
        return NAMES[mode];
    }
}
