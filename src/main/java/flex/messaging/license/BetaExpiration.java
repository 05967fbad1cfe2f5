package flex.messaging.license;

import flex.messaging.log.Log;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * BetaExpiration class contains static methods for checking beta expiration.
 * A beta release has an expiration date which is compared to the system time
 * to prevent users from using beta builds perpetually.
 */
public class BetaExpiration
{
    //--------------------------------------------------------------------------
    //
    // Static Variables
    //
    //--------------------------------------------------------------------------
    
    /**
     * Static variable indicating whether the core is a beta release or not.
     */
    private static boolean betaRelease = false; // set to true for beta releases
    
    /**
     * The expiration date for the beta.
     */
    private static int betaExpireYear = 2011;
    private static int betaExpireMonth = 12;  // 1-based month
    private static int betaExpireDay = 15;    // day of month
    
    //--------------------------------------------------------------------------
    //
    // Static Methods 
    //
    //--------------------------------------------------------------------------
    
    /**
     * The core keeps track of whether this is a pre-release (e.g. beta) version.
     * Under this circumstance it will only allow its use up to the start of the
     * current beta expiration date. At that point, it
     * should be recompiled and released with a later date.
     * 
     * @throws BetaExpiredException if the release date has passed.
     */
    public static void checkBetaExpiration() throws BetaExpiredException
    {
        if (betaRelease)
        {
            // The date is formatted in the default locale and used both for the warning and as the
            // argument of the localized exception message.
            String date = DateFormat.getDateInstance().format(betaExpiration().getTime());
            // This warning is logged on every check of a beta build, including before the
            // expiration date.
            Log.getLogger("Configuration").warn(" ******* Data Services Beta Expires on " + date + " *******");
            // The warning is logged before this test, so an expired build still reports its date
            // before the exception is thrown.
            if (BetaExpiration.isBetaExpired()) {
                BetaExpiredException ex = new BetaExpiredException();
                ex.setMessage(11151, new Object[] {date});
                throw ex;
            }
        }
    }

    /**
     * Returns whether the current date is after the expiration date.
     * We disable this core if it is a beta (pre-release) version and its expiration
     * date has passed.
     *
     * @return true if the date of the beta expiration has passed.
     */
    private static boolean isBetaExpired()
    {
        // A non-beta build never expires, whatever the date.
        if (!betaRelease)
            return false;
        
        Calendar now = Calendar.getInstance();
        Calendar expires = betaExpiration();
        // after() is strict, so the exact midnight instant is not yet expired. Any later moment on
        // the expiration day counts as expired.
        return (now.after(expires));
    }
    
    /**
     * Returns a calendar with the beta expiration date and time.
     * 
     * @return the calendar with the beta expiration date and time.
     */
    private static Calendar betaExpiration()
    {
        // Midnight (local time) at the start of the expiration day.
        Calendar expires = Calendar.getInstance();
        // Clear every field, including milliseconds, so nothing from the current time leaks into
        // the result and comparisons are exact.
        expires.clear();
        expires.set(Calendar.HOUR_OF_DAY, 0);
        expires.set(Calendar.MINUTE, 0);
        expires.set(Calendar.SECOND, 0);
        expires.set(Calendar.YEAR, betaExpireYear);
        // Calendar months are 0-based. For example, betaExpireMonth 12 becomes 11, which is
        // Calendar.DECEMBER.
        expires.set(Calendar.MONTH, betaExpireMonth - 1); // 0-based month
        expires.set(Calendar.DAY_OF_MONTH, betaExpireDay); // 1-based day
        return expires;
    }
}
