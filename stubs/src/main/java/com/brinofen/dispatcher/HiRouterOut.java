/*
 * Stand-in for the platform's router, which would run the transaction in head item STC on the
 * server that the message names and return its reply. No platform server runs here: the message
 * is its own reply, and it names the view "/result.jsp" in head item SEND_OUTPUT.
 */
package com.brinofen.dispatcher;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;

public class HiRouterOut {

	public static HiMessage syncProcess(HiMessage msg) throws HiException {
		msg.setHeadItem("SEND_OUTPUT", "/result.jsp");
		return msg;
	}
}
