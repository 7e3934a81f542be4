/*
 * Base unchecked error extended by the other exceptions here; each constructor forwards any
 * arguments to RuntimeException unchanged.
 */
package zdb.exceptions;

public class ZDBException extends RuntimeException {
    
    public ZDBException(Throwable cause) {

        super(cause);
    }

    public ZDBException(String message, Throwable cause) {

        super(message, cause);
    }

    public ZDBException(String message) {

        super(message);
    }

    public ZDBException() {

        super();
    }
}
