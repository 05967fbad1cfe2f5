// Stand-in for a class of the outside mobile push library, which cannot be had; it opens no
// connection (see the class comment and the README's Stand-ins section).
package com.adobe.mobile.push;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the notification payload of the outside mobile push library
 * (com.adobe.mobile.push), which is not available to this project. It only holds what the
 * server passes in, so the stand-in accounts can log it.
 */
public class Payload
{
    private final String title;
    private final String message;
    private final Map<String, Object> extras;

    /**
     * @param title The title of the notification, or null.
     * @param message The text of the notification, or null.
     * @param extras The further fields of the notification by name.
     */
    public Payload(String title, String message, Map<String, Object> extras)
    {
        this.title = title;
        this.message = message;
        this.extras = extras;
    }

    /**
     * Shows the title, the text and the fields sorted by name; arrays show their elements.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder("Payload[title=").append(title).append(", message=").append(message);
        if (extras != null)
        {
            for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(extras).entrySet())
            {
                Object value = entry.getValue();
                builder.append(", ").append(entry.getKey()).append('=')
                       .append(value instanceof Object[] ? Arrays.toString((Object[])value) : String.valueOf(value));
            }
        }
        return builder.append(']').toString();
    }
}
