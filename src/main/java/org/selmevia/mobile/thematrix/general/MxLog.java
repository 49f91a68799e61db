/*
 * Prints a debug line to standard output as the tag, " :: ", then the text.
 */
package org.selmevia.mobile.thematrix.general;

public class MxLog {
	public static void d(String tag, String text) {
		System.out.println(tag + " :: " + text);
	}
}
