/*
 * Stand-in for the platform's argument helpers.
 */
package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

public class HiArgUtils {

	/** The argument's value; an absent argument throws a HiException that names it. */
	public static String getStringNotNull(HiATLParam args, String name)
			throws HiException {
		String value = args.get(name);
		if (value == null)
			throw new HiException("argument " + name + " is missing");
		return value;
	}
}
