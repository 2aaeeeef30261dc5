/*
 * Single-method callback, so a lambda or a method reference such as AtomicReference::set can be
 * passed to getDataOf.
 */
package wiki.depasquale.datahunter.util;

/**
 * Receives the saved data of a class, or null where nothing is saved.
 */
public interface DataReadyListener<T> {
    void dataReady(T t);
}
