// Stand-in for Cell Cloud's Nucleus: the node singleton that the talk service runs in.
package net.cellcloud.core;

import android.content.Context;

import net.cellcloud.exception.SingletonException;

public final class Nucleus {

    private static Nucleus instance = null;

    private Nucleus() {
    }

    public static Nucleus getInstance() {
        return instance;
    }

    public static synchronized void createInstance(NucleusConfig config, Context context) throws SingletonException {
        if (null != instance) {
            throw new SingletonException("Nucleus has already been created");
        }
        instance = new Nucleus();
    }

    public boolean startup() {
        return true;
    }

    public void shutdown() {
        synchronized (Nucleus.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
