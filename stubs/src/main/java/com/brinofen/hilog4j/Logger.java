/*
 * Stand-in for the platform's trace logger: it hands every call on to java.util.logging.
 */
package com.brinofen.hilog4j;

import java.util.logging.Level;

public class Logger {

	private final java.util.logging.Logger logger;

	Logger(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void debug(String message) {
		logger.fine(message);
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void error(String message) {
		logger.severe(message);
	}

	public void error(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}
}
