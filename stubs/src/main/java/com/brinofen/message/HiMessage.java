/*
 * Stand-in for the platform's message: the server it is for, named head items and a body.
 */
package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;

public class HiMessage {

	private final String server;
	private final Map<String, Object> head = new HashMap<String, Object>();
	private HiETF body = HiETFFactory.createETF();

	public HiMessage(String server, String type) {
		this.server = server;
	}

	public String getServer() {
		return server;
	}

	public void setHeadItem(String name, Object value) {
		head.put(name, value);
	}

	public Object getObjectHeadItem(String name) {
		return head.get(name);
	}

	/** The head item as a String, or null. */
	public String getHeadItem(String name) {
		Object value = head.get(name);
		return value == null ? null : value.toString();
	}

	public HiETF getETFBody() {
		return body;
	}

	public void setBody(HiETF body) {
		this.body = body;
	}
}
