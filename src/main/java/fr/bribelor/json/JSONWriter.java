/*
 * Serializes Java values to JSON text on a Writer. write is the entry point; writeAny picks an
 * output form from the value's runtime class and recurses through writeArray, writeCollection and
 * writeMap for containers, escaping text in writeString. Classes it does not know go to an adapter
 * or binder looked up through JSON, and binders write back through this object with writeChar and
 * the protected methods. The public methods log I/O errors instead of rethrowing them.
 */
package fr.bribelor.json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSONWriter {

    public static final Logger log = Logger.getLogger("fr.bribelor.json");
    /**
     * True by default, and no code in this class changes it.
     */
    private boolean compactMode = true;
    private String indentString = "";
    protected Writer writer;

    /**
     * Output collects in the StringWriter held in the writer field.
     */
    public JSONWriter() {
        this(new StringWriter());
    }

    public JSONWriter(Writer writer) {
        this.writer = writer;
    }

    public void write(Object object) {
        try {
            writeAny(object);
        } catch (IOException ex) {
            log.log(Level.SEVERE, null, ex);
        }
    }

    protected Writer writeNumber(Number n) throws IOException {
        return writer.append(String.valueOf(n));
    }

    /**
     * Escapes quote, backslash, '/' and the common control chars; other control chars are written
     * as unicode escapes, and the rest as they are.
     */
    protected Writer writeString(String value) throws IOException {
        writer.append('\"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\"':
                    writer.append('\\').append('"');
                    break;
                case '\\':
                    writer.append('\\').append('\\');
                    break;
                case '/':
                    writer.append('\\').append('/');
                    break;
                case '\b':
                    writer.append('\\').append('b');
                    break;
                case '\f':
                    writer.append('\\').append('f');
                    break;
                case '\r':
                    writer.append('\\').append('r');
                    break;
                case '\n':
                    writer.append('\\').append('n');
                    break;
                case '\t':
                    writer.append('\\').append('t');
                    break;
                default:
                    if (c < ' ') {
                        writer.append(String.format("\\u%04x", (int) c));
                    } else {
                        writer.append(c);
                    }
                    break;
            }
        }
        return writer.append('\"');
    }

    /**
     * Primitive arrays reach here boxed by writeAny.
     */
    protected void writeArray(Object[] array) throws IOException {
        if (compactMode) {
            writer.append('[');
            indent();
        } else {
            writer.append("[\n");
        }
        int i = 0;
        for (Object object : array) {
            // A comma goes before every element except the first, with no space.
            if (i++ > 0) {
                writer.append(',');
            }
            writeAny(object);
        }
        if (compactMode) {
            writer.append(']');
        } else {
            writer.append(" ]\n");
            unindent();
        }
    }

    protected void writeMap(Map map) throws IOException {
        writer.append('{');
        indent();
        int i = 0;
        // Entries appear in the map's keySet iteration order, and each value is looked up again by
        // its key.
        for (Object key : map.keySet()) {
            if (i++ > 0) {
                if (compactMode) {
                    writer.append(',');
                } else {
                    writer.append(",\n");
                }
            }
            // Keys must be Strings: any other key type fails the cast with ClassCastException, and
            // a null key throws NullPointerException after the opening quote is written.
            writeString((String) key).append(": ");
            writeAny(map.get(key));
        }
        writer.append('}');
        unindent();
    }

    /**
     * Always compact: no newlines or indentation, whatever compactMode is.
     */
    protected void writeCollection(Collection coll) throws IOException {
        writer.append('[');
        int i = 0;
        for (Object item : coll) {
            if (i++ > 0) {
                writer.append(',');
            }
            writeAny(item);
        }
        writer.append(']');
    }

    /**
     * The order of checks decides the output form. Enums are written by name, Characters as
     * strings, and any other class goes through a registered Adapter as a string,
     * or else through a binder.
     */
    protected void writeAny(Object object) throws IOException {
        if (object == null) {
            writer.append("null");
            return;
        }
        Class clazz = object.getClass();
        if (clazz.equals(String.class)) {
            writeString((String) object);
        } else if (clazz.isEnum()) {
            writeString(((Enum) object).name());
        } else if (clazz.isArray()) {
            // Copied element by element through reflection, which boxes primitives: int[]{1,2}
            // becomes Object[]{1,2} and is written as [1,2].
            Object[] array = new Object[Array.getLength(object)];
            for (int i = 0; i < array.length; i++) {
                array[i] = Array.get(object, i);
            }
            writeArray(array);
        } else if (Boolean.class.isAssignableFrom(clazz)) {
            // Booleans are written bare, as true or false.
            writer.append(String.valueOf(object));
        } else if (Character.class.isAssignableFrom(clazz)) {
            writeString(String.valueOf(object));
        } else if (clazz.isPrimitive() || Number.class.isAssignableFrom(clazz)) {
            writer.append(String.valueOf(object));
        } else if (Collection.class.isAssignableFrom(clazz)) {
            writeCollection((Collection) object);
        } else if (Map.class.isAssignableFrom(clazz)) {
            writeMap((Map) object);
        } else {
            Adapter adapter = JSON.getAdapter(object.getClass());
            if (adapter != null) {
                // An adapter's text is always quoted as a JSON string.
                writeString(adapter.toString(object));
            } else {
                JSON.getBinder(object.getClass()).write(object, this);
            }
        }
    }

    /**
     * Writes the char as it is, without quotes, as binders do for '{', ':', ',' and '}'.
     */
    public void writeChar(char data) {
        try {
            // As in write, an IOException is logged and not rethrown.
            writer.append(data);
        } catch (IOException ex) {
            log.log(Level.SEVERE, null, ex);
        }
    }

    private boolean mustEscape(char c) {
        return (c == '\b' || c == '\t' || c == '\n' || c == '\f' || c == '\r');
    }

    private void indent() {
        indentString += " ";
    }

    private void unindent() {
        indentString = indentString.substring(1);
    }
}
