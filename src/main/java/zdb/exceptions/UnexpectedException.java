package zdb.exceptions;

/**
 * An error the caller cannot act on, such as a failed read or write; the cause is kept when there
 * is one.
 */
public class UnexpectedException extends ZDBException {

    public UnexpectedException(String message) {

        super(message);
    }

    /**
     * The cause stays reachable through getCause, as with a missing analyzer class.
     */
    public UnexpectedException(String message, Throwable cause) {

        super(message, cause);
    }
}
