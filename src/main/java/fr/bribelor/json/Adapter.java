/*
 * Converts a value of type T to and from its string form.
 */
package fr.bribelor.json;

public interface Adapter<T> {
	public T fromString(String input);
	public String toString(T source);
}
