/*
 * Reads one value from a JSONReader and writes one to a JSONWriter.
 */
package fr.bribelor.json;

import java.lang.reflect.Type;

public interface JSONBinder {

	public Object read(Class<?> clazz, Type type, JSONReader reader);
	
	public void write(Object obj, JSONWriter jsonWriter);
	
}
