/*
 * Binds JSON objects to instances of one class by reflection, and writes instances back out as
 * JSON objects. The constructor walks the class and its superclasses once and keeps a FieldWrapper
 * for every settable field, keyed by field name. Both read and write use only that map. read walks
 * the key/value tokens through the shared JSONReader, hands each value to readInternal and stores
 * the result through the wrapper. write emits each mapped field through the JSONWriter. Unknown
 * keys are skipped and failed sets are logged, so a partly filled object can still be returned.
 */
package fr.bribelor.json;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import fr.bribelor.json.JSON.FieldWrapper;
import fr.bribelor.json.JSONTokenizer.Token;

/**
 * class used to bind an object with the json data
 */

class BeanBinder implements JSONBinder {
   
    private static final Logger log = Logger.getLogger("fr.bribelor.json");
    private Class forClass;
    private Map<String,FieldWrapper> fields= new HashMap<String, FieldWrapper>();
    
    public BeanBinder(Class forClass) {
        this.forClass=forClass;
        initialize();
    }
    
    private void initialize()
    {
    	//get all the fields (including superclass)
    	Set<Field> fieldset= new HashSet<Field>();
    	// Declared fields of the superclasses are included, and the set holds each Field once.
    	findAllFields(forClass, fieldset);
        for(Field field: fieldset)
        {
            // Static, final, transient and native fields are left out, so they are neither read
            // nor written.
            if(isSettable(field)) {
                FieldWrapper fw= new FieldWrapper(field, forClass);
                field.setAccessible(true);
                fields.put(field.getName(), fw);
            }
        }
    }
    
    
    
    /**
     * Recursion stops at Object, or at a class with no superclass such as an interface, so Object
     * itself is never scanned.
     */
    public static void findAllFields(Class clazz, Set<Field> found)
    {
    	//find declared fields
     	Field[] fields=clazz.getDeclaredFields();
    	for(int i=0;i<fields.length;i++)
    		found.add(fields[i]);
    	Class sClazz= clazz.getSuperclass();
    	//find superclass fields
    	if(sClazz!=null && sClazz!=Object.class)
    		findAllFields(sClazz, found);    		
    }
    
    /**
     * read the value of a json map and set objects into a bean instance
     */
    public Object read(Class<?> clazz, Type type, JSONReader reader) {        
        // The reader must already be on the opening brace. The class needs a no-argument
        // constructor that newInstance can reach.
        JSONTokenizer.Token tok= reader.assertIs(Token.START_MAP);
        try {
            //initializing object...
            Object instance= clazz.newInstance();
            //getting fields key=propertyname val=value
            tok= reader.nextToken();
            //check for empty objects
            if(tok==Token.END_MAP)
                return instance;            
            // At the top of each pass tok is the key token, and the SEMICOLON check applies to the
            // token after it. E.g. {"a":1,"b":2} gives key a, colon, value 1, comma, then key b,
            // colon, value 2, and END_MAP returns the instance.
            while(true) {
                String key= tok.value;
                //skips colon
                tok= reader.nextToken();
                reader.assertIs(Token.SEMICOLON);
                //get the field wrapper
                FieldWrapper wrapper= fields.get(key);
                if(wrapper==null) {
                	log.fine("no field "+key+" in bean "+clazz.getSimpleName()+" : skipping json data");
                	// skip starts on the colon and consumes the whole value, scalar or nested, so
                	// the next token is a comma or the closing brace.
                	reader.skip(); //skip until next property after a semi-colon                	 
                }
                else
                {	
                	//skip semi-colon and read value
	                tok= reader.nextToken();
	                //read the value                
	            	Object value= reader.readInternal(wrapper.field.getName(), wrapper.field.getType(), wrapper.field.getGenericType(), tok);
	                try {
	                    wrapper.setValue(instance, value);
	                }
	                catch(Exception e) {
	                    // A failed set is logged, and the remaining keys are still read.
	                    log.log(Level.SEVERE, "unable to set field value for "+wrapper.field, e);
	                }             
                }
                //check for ending or skip coma
            	tok= reader.nextToken();  
            	if(tok==Token.END_MAP)
                    return instance;  
            	reader.assertIs(Token.COMMA);
            	//advance for next key
            	tok= reader.nextToken();  
            }            
        }
        catch(JSONException pex) {
            // A JSONException passes through unchanged, so grammar errors keep their own message.
            // Other failures, such as newInstance errors, are wrapped with the reader position.
            throw pex;
        }
        catch(Exception ex) {
            throw JSONException.bindError("beanbinder failure", ex, reader.getParser());
        }
                
    }

    public boolean isSettable(Field field)
    {   
        int unmodifiable= Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT | Modifier.NATIVE;
        // E.g. a private int field has none of these bits and is settable, while a static final
        // constant is not.
        return (field.getModifiers() & unmodifiable) == 0;
    }

    public void write(Object obj, JSONWriter jsonWriter) {
    	try {
            int i= 0;
            jsonWriter.writeChar('{');
            // Keys come in HashMap order, not declaration order, so the class does not fix the
            // output field order.
            Set<String> keys= fields.keySet();
            for(String fieldname: keys ) {
                // A comma goes before every field except the first.
                if(i++>0) {
                    jsonWriter.writeChar(',');
                }
                FieldWrapper wrapper= fields.get(fieldname);
                jsonWriter.writeString(fieldname);
                jsonWriter.writeChar(':');
                log.fine("field:"+fieldname+" wrapper:"+wrapper);
                // A failing getter or field read gives null here, and that null is handed to the
                // writer.
                jsonWriter.write(wrapper.getValue(obj));
            }
            jsonWriter.writeChar('}');
    	}
    	catch(IOException ex) {
    	    // Write errors are logged, not thrown, so the output may stop part-way.
    	    log.log(Level.SEVERE, null, ex);
    	}
    }
}
