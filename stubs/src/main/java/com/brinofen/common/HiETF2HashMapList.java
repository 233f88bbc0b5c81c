/*
 * Stand-in for the platform's body-to-map conversion: an end node maps to its value, a node with
 * children to the map of its own children.
 */
package com.brinofen.common;

import java.util.HashMap;

import com.brinofen.message.HiETF;

public class HiETF2HashMapList {

	private final HiETF etf;

	public HiETF2HashMapList(HiETF etf) {
		this.etf = etf;
	}

	public HashMap map() {
		HashMap map = new HashMap();
		for (HiETF child : etf.getChildNodes())
			map.put(child.getName(), child.isEndNode() ? child.getValue()
					: new HiETF2HashMapList(child).map());
		return map;
	}
}
