/*
 * Stand-in for the platform's argument list: the ordered name/value arguments of one action
 * call.
 */
package com.brinofen.hilib;

import java.util.ArrayList;
import java.util.List;

public class HiATLParam {

	private final List<String> names = new ArrayList<String>();
	private final List<String> values = new ArrayList<String>();

	public void add(String name, String value) {
		names.add(name);
		values.add(value);
	}

	public int size() {
		return names.size();
	}

	public String getName(int i) {
		return names.get(i);
	}

	public String getValue(int i) {
		return values.get(i);
	}

	/** The value of the first argument with that name, ignoring case, or null. */
	public String get(String name) {
		for (int i = 0; i < names.size(); i++)
			if (names.get(i).equalsIgnoreCase(name))
				return values.get(i);
		return null;
	}
}
