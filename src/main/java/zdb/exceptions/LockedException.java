/*
 * Unchecked error with no message or cause; only its type informs callers.
 */
package zdb.exceptions;

public class LockedException extends ZDBException {}
