/*
 * Declares a public class with no fields or methods.
 */
package org.selmevia.mobile.thematrix;

public class PrefsManager {
}
