/*
 * Stand-in for the platform's logger factory: a logger by trace name, or the logger of the
 * server that a message names.
 */
package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

public class HiLog {

	public static Logger getLogger(String traceName) {
		return new Logger(traceName);
	}

	public static Logger getLogger(HiMessage msg) {
		return new Logger(String.valueOf(msg.getServer()));
	}
}
