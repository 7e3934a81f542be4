/*
 * Holds the shared registries that map classes to string adapters and to binders, and offers
 * static entry points to read, write and pretty-print JSON. The static block registers adapters
 * for dates, timestamps, calendars, UUIDs, URIs, files, classes and locales. JSONReader asks
 * getAdapter first and getBinder second when none of its built-in cases matches. getBinder falls
 * back to a BeanBinder built on demand and cached per class. FieldWrapper is the per-field
 * accessor BeanBinder keeps; it prefers a declared getter or setter over direct field access. All
 * three maps are static ConcurrentHashMaps shared by every reader.
 */
package fr.bribelor.json;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import fr.bribelor.json.JSONTokenizer.Token;

/**
 * json tools
 */
public class JSON {
	
	private static final Logger log = Logger.getLogger("fr.bribelor.json");

	/**
	 * Exact class to registered binder; a registered binder also serves the class's subclasses.
	 */
	private static Map<Class,JSONBinder> binders= new ConcurrentHashMap<Class, JSONBinder>();
	
	/**
	 * BeanBinders built by getBinder, each serving its own class only.
	 */
	private static Map<Class,JSONBinder> beanBinders= new ConcurrentHashMap<Class, JSONBinder>();
	
	/**
	 * Exact class first, then a registered supertype, so every Calendar finds the Calendar adapter.
	 */
	private static Map<Class,Adapter> adapters= new ConcurrentHashMap<Class, Adapter>();
	
	static {
		
		// One DateAdapter instance is shared by every caller; its methods are synchronized, as
		// SimpleDateFormat is not thread-safe.
		adapters.put(Date.class, new DateAdapter());
		
		// Parsing gives a Timestamp, so it can be assigned to a Timestamp field.
		adapters.put(Timestamp.class, new Adapter<Timestamp>() {
			// Timestamp conversions use their own DateAdapter, separate from the Date one, so the
			// two do not share a lock.
			private DateAdapter adapter= new DateAdapter();
			public Timestamp fromString(String input) {
				// Parsing goes through Date and keeps only its milliseconds, and the pattern
				// carries whole seconds, so a parsed Timestamp has no fractional second.
				return new Timestamp(adapter.fromString(input).getTime());
			}
			public String toString(Timestamp source) {
				return adapter.toString(source);
			}
		});
		
		adapters.put(Calendar.class, new CalendarAdapter());
		
		adapters.put(UUID.class, new Adapter<UUID>() {
			public UUID fromString(String input) {
				// A malformed UUID string makes UUID.fromString throw IllegalArgumentException.
				return UUID.fromString(input);
			}
			public String toString(UUID source) {
				return source.toString();
			}			
		});
		
		adapters.put(URI.class, new Adapter<URI>() {
			public URI fromString(String input) {
				// URI.create throws an unchecked IllegalArgumentException on a syntax error, where
				// the URI constructor would throw a checked exception.
				return URI.create(input);
			}
			public String toString(URI source) {
				return source.toString();
			}
		});
		
		adapters.put(File.class, new Adapter<File>() {
			public File fromString(String input) {
				return new File(input);
			}
			public String toString(File source) {
				// The whole path is written, as given, so reading it back gives the same File.
				return source.getPath();
			}
		});
		
		adapters.put(Class.class, new Adapter<Class>() {
			public Class fromString(String input) {
				try {
					// The text is the binary name that getName writes, e.g. java.util.Map$Entry
					// for a nested class.
					return Class.forName(input);
				} 
				catch (ClassNotFoundException ex) {
					throw new IllegalArgumentException("class not available "+input, ex);
				}
			}
			public String toString(Class source) {
				return source.getName();
			}
		});
		
		adapters.put(Locale.class, new Adapter<Locale>() {
			public Locale fromString(String input) {
				// Only two shapes are read. "fr" gives language fr, and "fr_FR" gives language fr
				// and country FR from characters 0-1 and 3-4, ignoring the separator at index 2.
				// Any other length throws.
				if(input.length()==2)
					return new Locale(input);
				if(input.length()==5)
					return new Locale(input.substring(0, 2), input.substring(3, 5));
				throw new IllegalArgumentException("not such locale "+input);
			}
			public String toString(Locale source) {
				// For a language and country, Locale.toString writes e.g. fr_FR, which reads back
				// through the five-character branch.
				return source.toString();
			}
		});
		
	}
	
	/**
	 * The wrapper for property accessor 
	 */
	static class FieldWrapper
	{
		Field field;
		/**
		 * setter and getter stay null when no matching method is declared. Reads and writes then
		 * go straight to the field.
		 */
		Method setter;
		Method getter;
		
		public FieldWrapper(Field field) {
			this.field=field;
		}
		
		/**
		 * Accessors are looked up only among methods declared on forClass itself. A field
		 * inherited from a superclass therefore uses direct access unless forClass declares its
		 * own accessor. The setter must take exactly the field's type.
		 */
		public FieldWrapper(Field field, Class forClass)
		{
			this(field);
			String fn= field.getName();
			if(!field.isAccessible())
				field.setAccessible(true);
			// E.g. the field name gives Name, so setName(String) and getName() are looked for. A
			// one-letter field x gives X.
			String upperName= fn.substring(0, 1).toUpperCase();
			if(fn.length()>1)
				upperName+= fn.substring(1);
			try {
				setter= forClass.getDeclaredMethod("set"+upperName, field.getType());
			}
			catch(Exception ex) {}
			try {
				getter= forClass.getDeclaredMethod("get"+upperName);
			}
			catch(Exception ex) {}
		}
		
		/**
		 * Failures, including exceptions thrown by the setter, are logged and swallowed, so
		 * binding goes on.
		 */
		void setValue(Object target, Object value)
		{
			try {
				if(setter!=null)
					setter.invoke(target, value);
				else
					field.set(target, value);
			}
			catch(Exception ex) {
				log.log(Level.WARNING, "unable to set value", ex);
			}
		}
		
		/**
		 * Returns null when the getter or field read fails, so to the caller a failure looks like
		 * a null value.
		 */
		Object getValue(Object source)
		{
			Object value= null;
			try {
				if(getter!=null)
					value= getter.invoke(source);
				else
					value= field.get(source);
			}
			catch(Exception ex) {
				log.log(Level.WARNING, "unable to get value", ex);
			}
			return value;
		}
	}
	
	/**
	 * simple, object references not handled
	 * use JSONReader for better diffuse error handling
	 */
	public final static Object fromJSON(String jsondata, Class<?> clazz) {
		// The text is read as one value of clazz, and anything after that value is not read.
		JSONReader jr= new JSONReader(jsondata);
		return jr.bindTo(clazz);
    }
	
	/**
	 * read json data from a reader and bind to object
	 */
	public final static Object fromJSON(Reader reader, Class<?> clazz) {
		JSONReader jr= new JSONReader(reader);
		return jr.bindTo(clazz);
	}

    
    public final static String toJSON(Object object)
    {
        // The object is written through JSONWriter into an in-memory buffer, whose text is
        // returned.
        StringWriter out= new StringWriter();
        JSONWriter jw= new JSONWriter(out);
        jw.write(object);
        return out.toString();
    }
    
    private final static void indent(String indentString, Writer w, JSONTokenizer jtk) throws IOException {
    	// Writes indentString depth + 1 times, e.g. three copies when the tokenizer depth is 2.
    	for(int i=0;i<=jtk.depth;i++)
    		w.append(indentString);
    }
    
    public static String prettyPrint(String jsondata, String indentString)
    {
    	StringWriter sw=new StringWriter();
    	prettyPrint(jsondata, indentString, sw);
    	return sw.toString();
    }
    
    /**
     * Re-emits the token stream rather than the original text. Values are written as their token
     * values and other tokens by name. Line breaks follow opening brackets and commas and come
     * before closing ones.
     */
    public final static void prettyPrint(String jsondata, String indentString, Writer w)
    {
    	JSONTokenizer jtk= new JSONTokenizer(jsondata);
    	try {    		
    		//pretty printing parsed data
    		while(true) {
    			Token tok= jtk.nextToken();
    			if(tok==Token.EOF)
    				break;
    			//write values
    			if(tok==Token.NUMBER) {
    				w.append(tok.value);
    				continue;
    			}
    			else if(tok==Token.STRING) {
    				// Strings are re-quoted around the token value as it stands.
    				w.append('"').append(tok.value).append('"');
    				continue;
    			}
    			else if(tok==Token.NULL) {
    				w.append("null");
    				continue;
    			}
    			// A closing token goes on a new line before it is written, indented to the
    			// tokenizer's current depth.
    			if(tok==Token.END_ARRAY || tok==Token.END_MAP) {
    				w.write("\n");            		       		
            		indent(indentString, w, jtk);
            	}
    			w.append(tok.getName());
                //new line after openings and separators
                if(tok==Token.START_ARRAY || tok==Token.START_MAP || tok==Token.COMMA) {
                	w.write("\n");            		
            		indent(indentString, w, jtk);
            	}
    		}
    	}
    	catch(IOException e) {
    		// Write errors surface as the unchecked JSONException.
    		throw new JSONException("unable to write pretty printed json", e);
    	}
    }
	
	public static void registerBinder(Class clazz, JSONBinder binder)
	{
		// A later registration for the same class replaces the earlier one. Through getBinder's
		// scan, it also applies to subclasses.
		binders.put(clazz, binder);
	}
	
	public static Adapter getAdapter(Class clazz)
	{
		Adapter adapter= adapters.get(clazz);
		if(adapter!=null)
			return adapter;
		// The scan follows the map's order, so when several registered types match, which adapter
		// wins is not fixed. E.g. a GregorianCalendar has no exact entry and finds Calendar, while
		// a Timestamp hits its own entry before Date.
		for(Class registeredClass: adapters.keySet()) {
			if(registeredClass.isAssignableFrom(clazz))
				return adapters.get(registeredClass);
		}
		// A null result tells the reader to try a binder instead.
		return null;
	}
	
	/**
	 * Exact match first, then the first registered supertype in map order, so the choice is
	 * unstable when several supertypes match.
	 */
	public static JSONBinder getBinder(Class clazz)
	{
        JSONBinder binder= binders.get(clazz);
        if(binder!=null)
            return binder;
        for(Class registeredClass: binders.keySet()) {
            if(registeredClass.isAssignableFrom(clazz)) {
                binder= binders.get(registeredClass);
                log.fine("binder found for class "+clazz.getName()+":"+binder.getClass().getSimpleName());
                return binder;
            }
        }
        //or create a new one
        binder= beanBinders.get(clazz);
        if(binder==null) {
            binder= new BeanBinder(clazz);
            // Caching means BeanBinder's reflective setup runs once per class in the usual case.
            beanBinders.put(clazz, binder);
        }
        return binder;
	}
	
	/**
	 * date adapter, iso8601-like : 2007-04-05T20:17:00 GMT  
	 */
	public static class DateAdapter implements Adapter<Date> {
		
		/**
		 * Kept so CalendarAdapter can build its Calendar in the same locale.
		 */
		private Locale locale;
		private DateFormat formatter;
		
		public DateAdapter() {
			// The zone is written as a name in the formatter's time zone, which is the JVM
			// default, and Locale.US fixes the wording of that name.
			this("yyyy-MM-dd'T'HH:mm:ss zzz", Locale.US);
		}
		
		public DateAdapter(String dateformat, Locale locale) {
			this.locale=locale;
			formatter= new SimpleDateFormat(dateformat, locale);
		}
		
		public synchronized Date fromString(String input) {
			try {
				// DateFormat.parse reads from the start and may leave trailing text unread. The
				// zone name in the text sets the instant.
				return formatter.parse(input);
			} 
			catch (ParseException ex) {
				// The ParseException becomes an unchecked exception that carries the input text.
				throw new IllegalArgumentException("not a date "+input, ex);
			}	
		}

		public synchronized String toString(Date source) {
			return formatter.format(source);
		}
	}
	
	public static class CalendarAdapter implements Adapter<Calendar>
	{
		private DateAdapter adapter= new DateAdapter();

		public Calendar fromString(String input) {
			// Only the instant is kept. The new Calendar uses the default time zone, not the zone
			// written in the text.
			Calendar cal= Calendar.getInstance(adapter.locale);
			cal.setTime(adapter.fromString(input));
			return cal;
		}

		public String toString(Calendar source) {
			// The Calendar's own time zone is dropped, and its instant is written in the
			// formatter's zone.
			return adapter.toString(source.getTime());
		}		
	}
}
