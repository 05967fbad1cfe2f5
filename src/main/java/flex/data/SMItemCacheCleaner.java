package flex.data;

import flex.messaging.log.Log;
import flex.messaging.util.ExceptionUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Periodically asks the registered sequence managers to drop cached items that no sequence
 * references any more and that have waited at least one clean interval. The timer thread is a
 * daemon started with the first registration.
 */
public class SMItemCacheCleaner
{
    private static final String LOG_CATEGORY = "Service.Data.General";

    /**
     * An item waiting to be checked: when it was queued (ms) and its identity.
     */
    public static class CleanEntry
    {
        /** Time the entry was queued, in milliseconds. */
        public long entryTime;

        /** Identity of the item. */
        public ItemIdentity id;

        /**
         * Creates an entry.
         */
        public CleanEntry(long entryTime, ItemIdentity id)
        {
            this.entryTime = entryTime;
            this.id = id;
        }
    }

    private final List<SequenceManager> managers = new CopyOnWriteArrayList<SequenceManager>();
    private long cleanInterval = SequenceManager.DEFAULT_CLEAN_CACHE_DELAY;
    private ScheduledExecutorService timer;
    private ScheduledFuture<?> task;

    /**
     * Sets the clean interval in seconds; a running timer picks it up.
     */
    public synchronized void setCleanInterval(long seconds)
    {
        cleanInterval = seconds;
        if (task != null)
        {
            task.cancel(false);
            task = null;
        }
        if (timer != null && cleanInterval > 0)
            schedule();
    }

    /**
     * Adds a sequence manager to clean, starting the timer when needed.
     */
    public synchronized void registerSMForCleaning(SequenceManager sm)
    {
        if (!managers.contains(sm))
            managers.add(sm);
        if (timer == null && cleanInterval > 0)
        {
            timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
            {
                public Thread newThread(Runnable r)
                {
                    Thread t = new Thread(r, "DataServiceCacheCleaner");
                    t.setDaemon(true);
                    return t;
                }
            });
            schedule();
        }
    }

    /**
     * Removes a sequence manager.
     */
    public synchronized void unregisterSMForCleaning(SequenceManager sm)
    {
        managers.remove(sm);
    }

    /**
     * Stops the timer.
     */
    public synchronized void stop()
    {
        if (timer != null)
        {
            timer.shutdownNow();
            timer = null;
            task = null;
        }
    }

    private void schedule()
    {
        final long purgeMillis = cleanInterval * 1000L;
        task = timer.scheduleWithFixedDelay(new Runnable()
        {
            public void run()
            {
                for (SequenceManager sm : managers)
                {
                    try
                    {
                        sm.checkForUnusedItemsInCache(purgeMillis);
                    }
                    catch (Throwable t)
                    {
                        if (Log.isError())
                            Log.getLogger(LOG_CATEGORY).error("Cache clean failed: " + ExceptionUtil.toString(t));
                    }
                }
            }
        }, cleanInterval, cleanInterval, TimeUnit.SECONDS);
    }
}
