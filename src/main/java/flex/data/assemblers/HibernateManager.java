package flex.data.assemblers;

import flex.data.DataServiceTransaction;
import flex.data.adapters.FlexHibernateSessionContext;
import flex.messaging.log.Log;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;

/**
 * Owns the Hibernate session factory built from one configuration and hands out the sessions of
 * the Hibernate destinations that share it. Every use of a session goes get, then commit (or
 * rollback), then close.
 * <p>
 * With transactions in use and a Data Service transaction running on a JTA UserTransaction, the
 * session is the one bound to that transaction through {@link FlexHibernateSessionContext}: it
 * commits or rolls back when the Data Service transaction completes, so commit only flushes and
 * close leaves it open. Otherwise each session is opened with its own Hibernate transaction,
 * which commit and rollback end and close closes.
 * </p>
 */
public class HibernateManager
{
    private final SessionFactory sessionFactory;
    private final boolean useTransactions;
    private int referenceCount;

    /**
     * Builds the session factory of the configuration.
     *
     * @param configuration the Hibernate configuration
     * @param useTransactions whether sessions join the current Data Service transaction
     */
    public HibernateManager(Configuration configuration, boolean useTransactions)
    {
        this.useTransactions = useTransactions;
        if (useTransactions)
            configuration.setProperty(Environment.CURRENT_SESSION_CONTEXT_CLASS, FlexHibernateSessionContext.class.getName());
        sessionFactory = configuration.buildSessionFactory();
    }

    /**
     * Returns the session factory.
     *
     * @return the session factory
     */
    public SessionFactory getSessionFactory()
    {
        return sessionFactory;
    }

    /**
     * Returns a session with a running transaction.
     *
     * @param write whether the session is used to change data
     * @return the session
     */
    public Session getSession(boolean write)
    {
        Session session = isBoundToTransaction() ? sessionFactory.getCurrentSession() : sessionFactory.openSession();
        if (!session.getTransaction().isActive())
            session.beginTransaction();
        if (Log.isDebug())
            Log.getLogger(HibernateAssembler.LOG_CATEGORY).debug("Hibernate session for " + (write ? "writing" : "reading") + (isBoundToTransaction() ? " bound to the Data Service transaction" : ""));
        return session;
    }

    /**
     * Commits the work of a session; a session bound to the Data Service transaction is only
     * flushed after writes.
     *
     * @param session the session
     * @param write whether the session was used to change data
     */
    public void commitSession(Session session, boolean write)
    {
        if (isBoundToTransaction())
        {
            if (write)
                session.flush();
            return;
        }
        Transaction tx = session.getTransaction();
        if (tx.isActive())
            tx.commit();
    }

    /**
     * Rolls back the work of a session; for a session bound to the Data Service transaction that
     * transaction is marked for rollback.
     *
     * @param session the session
     * @param write whether the session was used to change data
     */
    public void rollbackSession(Session session, boolean write)
    {
        if (isBoundToTransaction())
        {
            DataServiceTransaction.getCurrentDataServiceTransaction().setRollbackOnly();
            return;
        }
        Transaction tx = session.getTransaction();
        try
        {
            if (tx.isActive())
                tx.rollback();
        }
        catch (RuntimeException e)
        {
            if (Log.isWarn())
                Log.getLogger(HibernateAssembler.LOG_CATEGORY).warn("Hibernate rollback failed: " + e);
        }
    }

    /**
     * Closes a session that is not bound to the Data Service transaction.
     *
     * @param session the session
     * @param write whether the session was used to change data
     */
    public void closeSession(Session session, boolean write)
    {
        if (!isBoundToTransaction() && session.isOpen())
        {
            Transaction tx = session.getTransaction();
            // A session left with a running transaction (a read that threw) is rolled back first.
            if (tx.isActive())
                rollbackSession(session, write);
            session.close();
        }
    }

    /**
     * Counts one more destination using this manager.
     */
    public synchronized void incrementReferenceCount()
    {
        referenceCount++;
    }

    /**
     * Counts one destination less using this manager; at zero the session factory is closed.
     */
    public synchronized void decrementReferenceCount()
    {
        referenceCount--;
        if (referenceCount <= 0 && !sessionFactory.isClosed())
            sessionFactory.close();
    }

    /**
     * Returns the number of destinations using this manager.
     *
     * @return the reference count
     */
    public synchronized int getReferenceCount()
    {
        return referenceCount;
    }

    private boolean isBoundToTransaction()
    {
        if (!useTransactions)
            return false;
        DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
        return dtx != null && dtx.getUserTransaction() != null;
    }
}
