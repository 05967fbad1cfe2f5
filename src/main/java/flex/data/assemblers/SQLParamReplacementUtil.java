package flex.data.assemblers;

import flex.data.adapters.AdapterException;
import flex.messaging.log.Log;

import java.util.List;

/**
 * Turns the named parameters of configured SQL into JDBC markers and builds the parameter lists
 * of stored procedure calls.
 * <p>
 * A named parameter is a property name between two '#' characters, for example
 * <code>SELECT * FROM product WHERE category = #category# AND price &lt; #_PREV_price#</code>.
 * The name starts with a letter or '_' and goes on with letters, digits and '_'. Text inside
 * single-quoted string literals is left alone, and so is a '#' that does not open such a name.
 * A parameter whose marker follows " IN " (or " in ", with a space on each side) and an opening
 * parenthesis is an IN list parameter: an array value expands to one marker per element.
 * </p>
 */
public class SQLParamReplacementUtil implements SQLAssemblerConstants
{
    private SQLParamReplacementUtil()
    {
    }

    /**
     * Replaces each named parameter of the SQL with '?' and appends one input parameter per
     * replaced name to the list, in the order of the markers.
     *
     * @param destId the destination id, for logging
     * @param op the operation the SQL is configured for, for logging
     * @param sql the configured SQL
     * @param params the list the parameters are appended to
     * @return the SQL with JDBC markers
     */
    public static String replaceAllParamsInSQL(String destId, String op, String sql, List params)
    {
        StringBuilder result = new StringBuilder(sql.length());
        // Start of the text since the previous marker, where the IN list test looks.
        int segmentStart = 0;
        boolean inLiteral = false;
        int i = 0;
        while (i < sql.length())
        {
            char c = sql.charAt(i);
            if (c == '\'')
            {
                inLiteral = !inLiteral;
            }
            else if (c == PARAM_DELIMITER && !inLiteral)
            {
                int end = nameEnd(sql, i + 1);
                if (end > i + 1 && end < sql.length() && sql.charAt(end) == PARAM_DELIMITER)
                {
                    SQLParam param = new SQLParam(sql.substring(i + 1, end));
                    param.inClause = isInListPosition(result.substring(segmentStart));
                    params.add(param);
                    result.append('?');
                    segmentStart = result.length();
                    i = end + 1;
                    continue;
                }
            }
            result.append(c);
            i++;
        }
        if (Log.isDebug())
            Log.getLogger(SQLAssembler.LOG_CATEGORY).debug("Destination '" + destId + "' " + op + " SQL: " + result + " parameters: " + params);
        return result.toString();
    }

    /**
     * Appends a stored procedure parameter to the list.
     *
     * @param params the list the parameter is appended to
     * @param propertyValue the property the parameter reads or writes
     * @param type IN, OUT or INOUT in any case; null means IN
     * @param proc the procedure name, for the error message
     * @param destId the destination id, for the error message
     */
    public static void replaceParam(List params, String propertyValue, String type, String proc, String destId)
    {
        SQLParam param;
        if (type == null || PARAM_TYPE_IN.equalsIgnoreCase(type))
        {
            param = new SQLParam(propertyValue, true, false);
        }
        else if (PARAM_TYPE_OUT.equalsIgnoreCase(type))
        {
            param = new SQLParam(propertyValue, false, true);
        }
        else if (PARAM_TYPE_INOUT.equalsIgnoreCase(type))
        {
            param = new SQLParam(propertyValue, true, true);
        }
        else
        {
            AdapterException ae = new AdapterException();
            ae.setMessage(11265, new Object[] {type, propertyValue, proc, destId});
            throw ae;
        }
        params.add(param);
    }

    // Returns the index just past the parameter name starting at start (start itself when none).
    private static int nameEnd(String sql, int start)
    {
        int i = start;
        if (i < sql.length() && (Character.isLetter(sql.charAt(i)) || sql.charAt(i) == '_'))
        {
            i++;
            while (i < sql.length() && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_'))
                i++;
        }
        return i;
    }

    // The rule the statement handler expands arrays by: " IN " or " in " before the marker, and
    // the marker opens the parenthesised list.
    private static boolean isInListPosition(String segment)
    {
        String trimmed = segment.trim();
        return (segment.contains(" IN ") || segment.contains(" in ")) && trimmed.endsWith("(");
    }
}
