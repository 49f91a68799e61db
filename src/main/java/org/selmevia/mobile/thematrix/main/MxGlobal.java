/*
 * Keeps process-wide values in one static map keyed by string, with getters that fall back to the
 * caller's default when a key is missing, holds null, or holds another type.
 */
package org.selmevia.mobile.thematrix.main;

import java.util.HashMap;

public class MxGlobal {
	public static HashMap<String, Object> vars = new HashMap<String, Object>();

	public static void setVal(String key, Object o) {
		vars.put(key, o);
	}

	public static Object getVal(String key, Object retVal) {
		try {
			Object d = vars.get(key);
			if (d != null)
				retVal = d;
		} catch (Exception ex) {

		}
		return retVal;
	}

	/**
	 * Swaps in a new map rather than emptying the old one.
	 */
	public static void clear() {
		vars = new HashMap<String, Object>();
	}

	/**
	 * A wrong stored type throws ClassCastException, which is caught: an Integer 5 stored under a
	 * key gives 5 from getInteger but the default from getDouble.
	 */
	public static boolean getBoolean(String key, boolean defVal) {
		try {
			Boolean d = (Boolean) vars.get(key);
			if (d != null)
				defVal = d;
		} catch (Exception ex) {

		}
		return defVal;
	}

	public static String getString(String key, String defVal) {
		String retVal = defVal;
		try {
			String d = (String) vars.get(key);
			if (d != null)
				retVal = d;
		} catch (Exception ex) {

		}
		return retVal;
	}

	public static int getInteger(String key, int defVal) {
		try {
			Integer d = (Integer) vars.get(key);
			if (d != null)
				defVal = d;
		} catch (Exception ex) {

		}
		return defVal;
	}

	public static double getDouble(String key, double defVal) {
		try {
			Double d = (Double) vars.get(key);
			if (d != null)
				defVal = d;
		} catch (Exception ex) {

		}
		return defVal;
	}

}
