/*
 * Stand-in for the platform's message context: the current message, and the context of the
 * current thread.
 */
package com.brinofen.message;

public class HiMessageContext {

	private static final ThreadLocal<HiMessageContext> CURRENT = new ThreadLocal<HiMessageContext>();

	private HiMessage currentMsg;

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}

	public void setCurrentMsg(HiMessage msg) {
		currentMsg = msg;
	}

	public static void setCurrentContext(HiMessageContext ctx) {
		CURRENT.set(ctx);
	}
}
