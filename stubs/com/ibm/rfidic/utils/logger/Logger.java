// Stand-in for the framework's logging facade (the product library is not available): hands on to
// java.util.logging (debug = FINE, info = INFO, error = SEVERE).
package com.ibm.rfidic.utils.logger;

import java.util.logging.Level;

public class Logger
{
	private final java.util.logging.Logger log;

	private Logger(java.util.logging.Logger log)
	{
		this.log = log;
	}

	public static Logger getLogger(Class<?> clazz)
	{
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}

	public boolean isDebugEnabled()
	{
		return log.isLoggable(Level.FINE);
	}

	public void debug(Object message)
	{
		write(Level.FINE, message, null);
	}

	public void info(Object message)
	{
		write(Level.INFO, message, null);
	}

	/** A Throwable given as the message is logged with its stack trace. */
	public void error(Object message)
	{
		write(Level.SEVERE, message, (message instanceof Throwable) ? (Throwable) message : null);
	}

	public void error(Object message, Throwable t)
	{
		write(Level.SEVERE, message, t);
	}

	private void write(Level level, Object message, Throwable t)
	{
		if (log.isLoggable(level))
		{
			log.logp(level, log.getName(), null, String.valueOf(message), t);
		}
	}
}
