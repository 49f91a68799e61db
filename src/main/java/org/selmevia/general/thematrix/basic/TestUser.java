/*
 * Holds a name and an address as public mutable fields, with no behavior.
 */
package org.selmevia.general.thematrix.basic;

public class TestUser {
    public String name;
    public String address;
}
