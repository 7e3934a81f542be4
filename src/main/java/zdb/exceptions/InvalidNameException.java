/*
 * Unchecked error whose message alone describes the rejected name.
 */
package zdb.exceptions;

public class InvalidNameException extends ZDBException {

	public InvalidNameException( String message ) {
		
		super( message );
	}
}
