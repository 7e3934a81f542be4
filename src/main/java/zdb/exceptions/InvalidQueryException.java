/*
 * Unchecked error carrying a caller-supplied message about a rejected query.
 */
package zdb.exceptions;

public class InvalidQueryException extends ZDBException {
    
    public InvalidQueryException(String message) {

        super(message);
    }
}
