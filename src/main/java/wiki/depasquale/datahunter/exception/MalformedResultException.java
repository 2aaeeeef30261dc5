/*
 * Unchecked error that DataProcessor's puke throws when saved data cannot be read as the requested
 * class.
 */
package wiki.depasquale.datahunter.exception;

/**
 * Thrown where the saved data does not fit the class it is read as.
 */
public class MalformedResultException extends RuntimeException {
    public MalformedResultException(String message) {
        super(message);
    }
}
