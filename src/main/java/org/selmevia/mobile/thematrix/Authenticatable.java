/*
 * Callbacks an activity implements for when authentication is granted or revoked.
 */
package org.selmevia.mobile.thematrix;

interface Authenticatable {
    void onAuth();
    void onRevoke();
}
