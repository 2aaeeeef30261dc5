/*
 * Unchecked error that Retrievr's predigest throws for an item whose class has no Hunter
 * annotation.
 */
package wiki.depasquale.datahunter.exception;

/**
 * Thrown where a class or case that DataHunter relies on has not been implemented.
 */
public class UnimplementedException extends RuntimeException {
    public UnimplementedException(String message) {
        super(message);
    }
}
