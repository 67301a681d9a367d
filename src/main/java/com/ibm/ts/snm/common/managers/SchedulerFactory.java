package com.ibm.ts.snm.common.managers;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.logger.Logger;
import com.ibm.ts.snm.common.jaxrpc.exception.UnknownRequestIdException;
import com.ibm.ts.snm.common.model.TagManager;
import com.ibm.ts.snm.common.numbermanager.RequestBean;
import com.ibm.ts.snm.common.utils.ConfigUtil;
import com.ibm.ts.snm.common.utils.DBUtil;

/**
 * Gives the scheduler that expires unconfirmed requests.
 */
public class SchedulerFactory {

	private static final Logger logger = Logger.getLogger(SchedulerFactory.class);

	private static final SchedulerFactory factory = new SchedulerFactory();

	/** Seconds a request may stay pending when the setting requestTimeout is missing or bad. */
	private static final long DEFAULT_TIMEOUT = 600;

	private RequestScheduler scheduler;

	private SchedulerFactory() {
	}

	public static SchedulerFactory getInstance() {
		return factory;
	}

	/**
	 * The scheduler. Made on the first call, when it also takes over the requests already
	 * pending in the database (from before a restart), timed from their creation.
	 */
	public synchronized IScheduler getScheduler() {
		// Synchronized, so only one scheduler is made and the database sweep runs once.
		if (scheduler == null) {
			scheduler = new RequestScheduler();
			// The sweep is queued on the executor thread, so this returns before the pending
			// requests have their timers.
			scheduler.schedulePendingRequests();
		}
		return scheduler;
	}

	/**
	 * Expires a pending request requestTimeout seconds (setting) after schedule, as
	 * TagManager.unconfirmTags does, on a thread of its own that commits the expiry.
	 */
	private static class RequestScheduler implements IScheduler {

		private final ScheduledExecutorService executor = Executors
				.newSingleThreadScheduledExecutor(new ThreadFactory() {
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable, "SNM request expiry");
						// As a daemon, the thread does not keep the JVM alive. Timers lost at exit
						// are rebuilt by the sweep on the next start.
						thread.setDaemon(true);
						return thread;
					}
				});

		/** Request id vs. its scheduled expiry. */
		private final Map expiries = new ConcurrentHashMap();

		public void schedule(long requestId) {
			// The timeout setting is in seconds; the default 600 gives 600000 ms.
			schedule(requestId, getTimeout() * 1000);
		}

		public void remove(long requestId) {
			// cancel(false) lets an expiry that is already running finish. expire rechecks the
			// state anyway.
			ScheduledFuture expiry = (ScheduledFuture) expiries.remove(Long.valueOf(requestId));
			if (expiry != null) {
				expiry.cancel(false);
			}
		}

		private void schedule(final long requestId, long delayMillis) {
			ScheduledFuture expiry = executor.schedule(new Runnable() {
				public void run() {
					// The entry is removed before expiring, so the map holds only expiries still
					// waiting.
					expiries.remove(Long.valueOf(requestId));
					expire(requestId);
				}
			}, delayMillis, TimeUnit.MILLISECONDS);
			// Scheduling an id again replaces its timer and cancels the earlier one, so only one
			// expiry fires.
			ScheduledFuture previous = (ScheduledFuture) expiries.put(Long.valueOf(requestId), expiry);
			if (previous != null) {
				previous.cancel(false);
			}
		}

		/** Schedules the pending requests of the database, on the scheduler's thread. */
		void schedulePendingRequests() {
			executor.execute(new Runnable() {
				public void run() {
					try {
						List recordList = (List) DatasourceFactory.getConnection().getPreparedStmtFactory()
								.createPreparedStatement(
										"SELECT REQUEST_ID, EVENT_TIMESTAMP FROM SERIALID.REQUEST WHERE STATE = ?").run(
										new ArrayListHandler(), new Object[] { Integer.valueOf(0) });
						long now = System.currentTimeMillis();
						for (Iterator iter = recordList.iterator(); iter.hasNext();) {
							Object[] col = (Object[]) iter.next();
							long requestId = DBUtil.toLong(col[0]);
							// Requests already given a timer through schedule() keep it; only the
							// rest are timed from the database.
							if (!expiries.containsKey(Long.valueOf(requestId))) {
								// EVENT_TIMESTAMP is taken as epoch millis. With creation at
								// 1000000 and timeout 600 s, the due time is 1600000; a due time
								// already past gives delay 0, which fires at once.
								long due = DBUtil.toLong(col[1]) + getTimeout() * 1000;
								schedule(requestId, Math.max(0, due - now));
							}
						}
					} catch (DatabaseException e) {
						logger.error(RFIDICMessages.getMessage(45078, "", e.getMessage()).getIdAndMessage(), e);
					} finally {
						// The thread's connection is closed even when the query fails; the sweep
						// writes nothing.
						close();
					}
				}
			});
		}

		/** Expires the request if it is still pending, and commits. */
		private void expire(long requestId) {
			try {
				RequestBean request = DBUtil.getRequest(requestId);
				// Only state 0 (pending) expires; a request already confirmed is left alone.
				if (request.getState() == 0) {
					new TagManager(TagFamilyFactory.getInstance().getTagFamily(request.getEncodingType()))
							.unconfirmTags(requestId);
					// Commit comes before close in finally, since close rolls back anything
					// uncommitted.
					DatasourceFactory.getConnection().commit();
					if (logger.isDebugEnabled()) {
						logger.debug(RFIDICMessages.getMessage(145079, Long.toString(requestId)).getIdAndMessage());
					}
				}
			} catch (UnknownRequestIdException e) {
				// The request was rolled back with the transaction that made it.
				if (logger.isDebugEnabled()) {
					logger.debug(e.getMessage());
				}
			} catch (Exception e) {
				logger.error(RFIDICMessages.getMessage(45078, Long.toString(requestId), e.getMessage())
						.getIdAndMessage(), e);
			} finally {
				close();
			}
		}

		/** Closes the scheduler thread's data source, rolling back what is not committed. */
		private void close() {
			try {
				DatasourceFactory.getConnection().close();
			} catch (DatabaseException e) {
				logger.error(e);
			}
		}

		private long getTimeout() {
			String timeout = ConfigUtil.getInstance().getProperty("requestTimeout");
			try {
				// Empty or padded text such as " 600" fails parsing and gives the default. A
				// negative value gives a negative delay, which the executor runs at once.
				return (timeout == null) ? DEFAULT_TIMEOUT : Long.parseLong(timeout);
			} catch (NumberFormatException e) {
				return DEFAULT_TIMEOUT;
			}
		}
	}
}
