/*
 * Stand-in for the platform's body helpers.
 */
package com.brinofen.message;

import java.util.HashMap;

import com.brinofen.common.HiETF2HashMapList;

public class HiETFUtils {

	public static HashMap etf2HashMapList(HiETF etf) {
		return new HiETF2HashMapList(etf).map();
	}
}
