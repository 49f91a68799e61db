/*
 * Subclasses implement only the map form. run() never passes null, so an implementation can read
 * the map without a null check.
 */
package org.selmevia.general.thematrix.basic;

import java.util.HashMap;

/**
 * A callback that receives a result map. It is also a Runnable, and run() hands it an empty map,
 * so it can stand where a plain Runnable is wanted.
 */
public abstract class MxRunnable implements Runnable {

    public abstract void run(HashMap<String, Object> data);

    @Override
    public void run() {
        run(new HashMap<String, Object>());
    }
}
