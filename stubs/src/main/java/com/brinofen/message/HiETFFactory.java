/*
 * Stand-in for the platform's body factory.
 */
package com.brinofen.message;

public class HiETFFactory {

	/** A new, empty tree. */
	public static HiETF createETF() {
		return new HiETF("ROOT");
	}
}
