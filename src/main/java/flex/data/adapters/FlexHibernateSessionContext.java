/*
 * Binds one Hibernate Session to each current DataServiceTransaction through a Hashtable keyed by
 * the transaction. currentSession finds the current transaction and its UserTransaction, and on
 * the first request opens a session and registers a SessionSynch with the Flex transaction. Before
 * completion, SessionSynch commits or rolls back the session's own transaction according to the
 * UserTransaction status. After completion it removes the map entry, so a later transaction gets a
 * new session.
 */
package flex.data.adapters;

import flex.data.DataServiceTransaction;

import java.util.Hashtable;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.UserTransaction;

import org.hibernate.ConnectionReleaseMode;
import org.hibernate.HibernateException;
import org.hibernate.TransactionException;
import org.hibernate.classic.Session;
import org.hibernate.context.CurrentSessionContext;
import org.hibernate.engine.SessionFactoryImplementor;

    /**
     * Implementation of a CurrentSessionContext that binds one Hibernate
     * session to each current DataServiceTransaction.
     */
    public class FlexHibernateSessionContext implements CurrentSessionContext {
        static final long serialVersionUID = -7090778185395881454L;
        protected final SessionFactoryImplementor factory;
        private transient Map<DataServiceTransaction, Session> currentSessionMap = new Hashtable<DataServiceTransaction, Session>();

        public FlexHibernateSessionContext(SessionFactoryImplementor factory) {
            this.factory = factory;

        }

        public org.hibernate.classic.Session currentSession() throws HibernateException {
            // before even bothering to see if a current session already exists for
            // the current transaction, let's make sure we can get at our current
            // transaction...
            DataServiceTransaction dtx;
            UserTransaction txn;
            // Any failure here, including having no current transaction, becomes a
            // HibernateException before the map is touched.
            try {
                dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
                txn = dtx.getUserTransaction();
            } catch (Exception e) {
                throw new HibernateException("Unable to locate current UserTransaction");
            }
            Session currentSession = currentSessionMap.get(dtx);
            if (currentSession == null) {
                // Opened with no supplied connection, and with connections released only when the
                // session closes.
                currentSession = factory.openSession(
                        null,
                        true,
                        true,
                        ConnectionReleaseMode.ON_CLOSE);
                // The synchronization is registered before the session is cached. If registration
                // fails, the session is closed and never stored, so no entry is left without a
                // callback that removes it.
                try {
                    dtx.registerSynchronization(new SessionSynch(txn, dtx, this));
                }
                catch (Exception t) {
                    try {
                        currentSession.close();
                    }
                    catch (Exception ignore) {
                        // don't care
                    }
                    throw new HibernateException("Unable to register HibernateAdapter Synchronization with Flex Transaction");
                }

                currentSessionMap.put(dtx, currentSession);
            }
            return currentSession;
        }

        /**
         * Commits or rolls back the session's transaction before the Flex
         * transaction completes and drops the cached session afterwards.
         */
        protected static class SessionSynch implements Synchronization {
            private UserTransaction txn;
            private DataServiceTransaction dtx;
            private FlexHibernateSessionContext context;

            public SessionSynch(UserTransaction txn, DataServiceTransaction dtx, FlexHibernateSessionContext context) {
                this.txn = txn;
                this.dtx = dtx;
                this.context = context;
            }

            public void beforeCompletion() {
                Session session = context.currentSessionMap.get(dtx);
                try {
                    // Active, preparing and prepared states commit the session's work. A
                    // transaction marked for rollback rolls it back and ignores a
                    // TransactionException, and every other state does nothing.
                    switch (txn.getStatus()) {
                        case Status.STATUS_ACTIVE:
                        case Status.STATUS_PREPARED:
                        case Status.STATUS_PREPARING: {
                            session.getTransaction().commit();
                            break;
                        }
                        case Status.STATUS_MARKED_ROLLBACK:
                            try {
                                session.getTransaction().rollback();
                            } catch (TransactionException exc) {
                                // just continue
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Checked exceptions are wrapped in an unchecked one, using the message or,
                    // when the message is null, the class name.
                    if (e instanceof RuntimeException) throw (RuntimeException) e;
                    if (e.getMessage() == null)
                        throw new RuntimeException(e.getClass().getName(), e);
                    else
                        throw new RuntimeException(e.getMessage(), e);
                }
            }

            public void afterCompletion(int i) {
                // Removes the entry whatever the completion status, so the map does not keep
                // sessions of finished transactions.
                context.currentSessionMap.remove(dtx);
            }


        }
    }
