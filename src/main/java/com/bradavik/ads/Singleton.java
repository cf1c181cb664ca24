/*
 * Keeps one instance in a nested holder class, created when InstanceHolder is first used; the
 * private constructor blocks other instances.
 */
package com.bradavik.ads;

public final class Singleton {

    private Singleton(){}

    static final class InstanceHolder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
