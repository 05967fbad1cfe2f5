package flex.messaging.io.http;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Locale;

/**
 * HTTP date helpers.
 */
public final class HttpUtils
{
    /**
     * The preferred HTTP date form (RFC 1123), always in GMT.
     */
    private static final DateTimeFormatter RFC_1123 =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /**
     * The obsolete RFC 850 form after its day name, with a two digit year read as the most recent
     * year with those digits that is at most 50 years ahead.
     */
    private static final DateTimeFormatter RFC_850 = new DateTimeFormatterBuilder().appendPattern("dd-MMM-")
            .appendValueReduced(ChronoField.YEAR, 2, 2, LocalDate.now(ZoneOffset.UTC).minusYears(49))
            .appendPattern(" HH:mm:ss 'GMT'").toFormatter(Locale.US);

    /**
     * The ANSI C asctime() form.
     */
    private static final DateTimeFormatter ASCTIME =
            DateTimeFormatter.ofPattern("EEE MMM ppd HH:mm:ss yyyy", Locale.US);

    private HttpUtils()
    {
    }

    /**
     * Formats a time as an RFC 1123 HTTP date, for example "Sun, 06 Nov 1994 08:49:37 GMT".
     *
     * @param millis Milliseconds since the epoch.
     * @return The HTTP date.
     */
    public static String toHttpDate(long millis)
    {
        return RFC_1123.format(Instant.ofEpochMilli(millis));
    }

    /**
     * Parses an HTTP date in any of the three forms HTTP allows.
     *
     * @param value The date text; null gives -1.
     * @return Milliseconds since the epoch, or -1 when the value is null.
     * @throws IllegalArgumentException When the value is not an HTTP date.
     */
    public static long parseHttpDate(String value)
    {
        if (value == null)
            return -1;
        String text = value.trim();
        try
        {
            return ZonedDateTime.parse(text, RFC_1123.withZone(ZoneOffset.UTC)).toInstant().toEpochMilli();
        }
        catch (DateTimeParseException ignore)
        {
            // Try the older forms.
        }
        int comma = text.indexOf(", ");
        try
        {
            if (comma != -1)
                return LocalDateTime.parse(text.substring(comma + 2), RFC_850).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        catch (DateTimeParseException ignore)
        {
            // Try asctime.
        }
        try
        {
            return LocalDateTime.parse(text, ASCTIME).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        catch (DateTimeParseException e)
        {
            throw new IllegalArgumentException("Not an HTTP date: " + value, e);
        }
    }
}
