/*
 * Binds JSON text to Java objects, driving one JSONTokenizer a token at a time. readInternal picks
 * a strategy from the target class: null, arrays, enums, collections, maps, strings, booleans and
 * numbers are handled here, then registered adapters, then binders from JSON.getBinder. Binders
 * call back into nextToken, assertIs, skip and readInternal. The tokenizer's current token is the
 * state these calls share. Reading a value starts with the tokenizer on its first token and ends
 * on its last one, the scalar itself or the closing bracket, so the caller then takes the next
 * token to find a comma or closer.
 */
package fr.bribelor.json;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import fr.bribelor.json.JSONTokenizer.Token;

/**
 * json reader, binds tokenized json data to objects
 */
public class JSONReader {
	
	private static final Logger log = Logger.getLogger("fr.bribelor.json");
    
	private JSONTokenizer parser;
    
    public JSONReader(Reader reader) {
        parser= new JSONTokenizer(reader);
    }
    
    /**
     * The charset name decodes the bytes, and an unknown name fails here.
     */
    public JSONReader(InputStream is, String charset) throws UnsupportedEncodingException {
        this(new InputStreamReader(is, charset));
    }
    
    public JSONReader(String jsonData) {
    	this(new StringReader(jsonData));
    }    
      
    public Object bindTo(Class<?> clazz) {
        // A class that extends or implements a parameterized type yields that type, so its element
        // types are known.
        Type type= getType(clazz);
        // The name is empty for the top-level value, and nested reads extend it with suffixes such
        // as [0] or [key].
        return readInternal("", clazz, type, nextToken());
    }
    
    public JSONTokenizer getParser() {
    	return parser;
    }
    
    public Token nextToken() {
        return parser.nextToken();    
    }    
    
    public Token currentToken() {
    	return parser.currentToken();
    }
    
    /**
     * Checks the current token without advancing, and returns it so the caller can read its value.
     */
    public Token assertIs(Token expected) throws JSONException {
        Token tok= parser.currentToken();
        if(tok!= expected)
            throw JSONException.grammarError(parser, expected);
        return tok;
    }
    
    /**
     * Must start on the token before the value, such as the colon after a key. A scalar value is
     * read as one token; a container runs to its matching close.
     */
    public void skip() {
        log.fine("skipping json data starting at "+currentToken());
        // E.g. at the colon of "k":[1,{"a":2}], START_ARRAY raises depth to 1, START_MAP to 2,
        // END_MAP drops it to 1 and END_ARRAY to 0, which ends the loop. For "k":5 the single
        // number token leaves depth at 0.
        int depth=0;
        do {
            Token tok= nextToken();
            log.fine("skipping ... token="+tok);
            if(tok==Token.START_MAP || tok==Token.START_ARRAY)
                depth++;
            else if(tok==Token.END_MAP || tok==Token.END_ARRAY)
                depth--;
        }
        while(depth>0);
    }
    
    /**
     * Prefers the generic superclass, then the first parameterized interface, else the class
     * itself. E.g. class Names extends ArrayList<String> gives ArrayList<String>, so its elements
     * bind as String.
     */
    public Type getType(Class clazz) {
        Type type;
        type= clazz.getGenericSuperclass();
        if(type instanceof ParameterizedType)
            return type;
        Type[] types= clazz.getGenericInterfaces();
        for(Type t: types) {
            if(t instanceof ParameterizedType)
                return t;
        }
        return clazz;
    }
    
    /**
     * Items are gathered into a list first, because the length is unknown until END_ARRAY.
     */
    private Object readArray(String name, Class clazz) {
    	Class compClass= clazz.getComponentType();
    	// Any generic supertype of the component class is passed down for nested binding.
    	Type compType= this.getType(clazz.getComponentType());
        assertIs(Token.START_ARRAY);
        List list= new ArrayList();        
        //start with starting
        int i=0;
        while(true) {
        	Token tok= nextToken();
        	if(tok==Token.END_ARRAY)
        		break;
        	// Indexed names such as tags[2] identify the element in error messages.
        	Object item= readInternal(name+"["+i+"]", compClass, compType, tok);
        	list.add(item);
        	tok= nextToken();
        	if(tok==Token.END_ARRAY)
        		break;
        	// After an item, any token other than a comma or the closing bracket is a grammar
        	// error.
        	assertIs(Token.COMMA);
        	i++;
        }
        //convert to array
        Object array= Array.newInstance(clazz.getComponentType(), list.size());
        //copy values, unboxed for a primitive array
        for(int j=0;j<list.size();j++)
        	Array.set(array, j, list.get(j));
        return array;
    }
    
    /**
     *     read current json token (combined with a field wrapper). if object read, bean will be constructed here
     *     before reading map to construct a bean field by field.
     */

    public Object readInternal(String name, Class<?> clazz, Type type, Token token) {
        // Order matters. Null comes first so any class accepts a JSON null, and arrays and enums
        // are tested before the collection and map checks.
        if(token==Token.NULL)
            return null;
        if(clazz.isArray()) {
        	return readArray(name, clazz);
        }
        //special case for enums
		if(clazz.isEnum()) {
			// The string must equal an enum constant's name exactly, or Enum.valueOf throws
			// IllegalArgumentException.
			return Enum.valueOf((Class) clazz, assertIs(Token.STRING).value);
		}
        if( Collection.class.isAssignableFrom(clazz) )
            return readCollection(name, clazz, type);
        else if( Map.class.isAssignableFrom(clazz) )
            return readMap(name, clazz, type);
        else if(String.class.equals(clazz))
            return convertString(assertIs(Token.STRING));
        else if(Boolean.class.equals(clazz))
            return Boolean.valueOf(assertIs(Token.BOOLEAN).value);
        else if(clazz.isPrimitive() || Number.class.isAssignableFrom(clazz)) {
            // Primitive boolean takes this branch rather than the Boolean one above. The token
            // text is parsed without checking the token kind.
            return readPrimitiveType(clazz, token.value);
        }
        else 
        {
        	// Adapters take precedence over binders. They read the current token's text without
        	// advancing, so an adapted value is always a single token.
        	if(JSON.getAdapter(clazz)!=null) {
        		return JSON.getAdapter(clazz).fromString(token.value);
        	}
        	else if(JSON.getBinder(clazz)!=null) {
            	// The binder is called with the reader on the value's first token, e.g. START_MAP
            	// for a BeanBinder.
            	return JSON.getBinder(clazz).read(clazz, type, this);
            }
            else
            	throw JSONException.parseError("unable to bind "+name+" of class "+clazz.getName(), parser);
        }  
    }
    
    
    
    /**
     * Index 0 is the element of a collection and index 1 the value of a map. A nested
     * parameterized argument resolves to its raw class.
     */
    public static Type getClassFromType(Type type, int index)
    {
        // E.g. Map<String,Integer> at index 1 gives Integer, through the recursive call on a plain
        // class, and Map<String,List<Integer>> gives List. An argument ? extends Number resolves
        // to Number.
        while(true) {
            if(type instanceof ParameterizedType) {        
                ParameterizedType ptype= (ParameterizedType) type;
                if(ptype.getActualTypeArguments().length>index){
                    Type componentType= ptype.getActualTypeArguments()[index];
                    if(componentType instanceof ParameterizedType)
                        return ((ParameterizedType) componentType).getRawType();
                    return getClassFromType(componentType, 0);
                }
            }
            else if(type instanceof TypeVariable) {
                TypeVariable vtype= (TypeVariable) type;
                return vtype.getBounds()[index];
            }
            else if(type instanceof WildcardType) {
                WildcardType wtype= (WildcardType) type;
                // "? super T" gives T; "? extends T" and "?" have no lower bound, so their upper one.
                if(wtype.getLowerBounds().length>0)
                    return wtype.getLowerBounds()[index];
                return wtype.getUpperBounds()[index];
            }
            else if(type instanceof Class)//class with no generic type
                return (Class)type;           
            // Reached when a parameterized type has no argument at the index, or for other Type
            // kinds such as GenericArrayType.
            throw new RuntimeException(" no generic Type found for "+type);                
        }            
    }
    
    /**
     * The full type argument at that index, so nested generic types keep their own arguments;
     * null when the type is not parameterized.
     */
    public static Type getTypeFromType(Type type, int index)
    {
        // E.g. List<Map<String,Integer>> at index 0 gives Map<String,Integer>, from which readMap
        // then takes Integer.
        if(type instanceof ParameterizedType)
            return ((ParameterizedType) type).getActualTypeArguments()[index];
        return null;
    }
    
    /**
     * read a map from json tokens
     */
    private Object readMap(String name, Class<?> clazz, Type type)
    {       
        assertIs(Token.START_MAP);
        try {
            // Only SortedMap and Map are mapped to concrete classes. A concrete clazz is
            // instantiated as it is and needs a no-argument constructor.
            if(clazz.isInterface()) {
                if(clazz.equals(SortedMap.class))
                    clazz= TreeMap.class;
                else if(clazz.equals(Map.class)) {
                    clazz= HashMap.class;
                }
                else
                    throw new RuntimeException("unable to find a concrete class for interface "+clazz.getName());
            }
            Map map= (Map)clazz.newInstance();
            // Keys always stay Strings; only the value type comes from the declared type.
            Class valueClass= (Class) getClassFromType(type, 1);
            if(valueClass==null)
            	valueClass= String.class;
            while(true) {
                Token tok= nextToken();
                if(tok==Token.END_MAP)
                    break;
                //assert it's a string
                String key= assertIs(Token.STRING).value;
                nextToken();
                assertIs(Token.SEMICOLON);
                //next token
                tok= nextToken();
                // E.g. name prices and key eur give prices[eur].
                Object value= readInternal(name+"["+key+"]", valueClass, getTypeFromType(type, 1), tok);                
                map.put(key, value);
                //end of map
                if(nextToken()==Token.END_MAP)
                    break;
                assertIs(Token.COMMA);
            }
            return map;
        }
        catch(Exception ex) {
            // Every failure inside, grammar and value errors included, is rethrown under this
            // message with the original exception as the cause.
            throw new RuntimeException("unable to instantiate map class "+clazz.getName(), ex);
        }
    }
    
    /**
     * read a jsoncollection 
     */
    private Object readCollection(String name, Class<?> clazz, Type type) {
        try {
            assertIs(Token.START_ARRAY);
            // List, Set and SortedSet map to ArrayList, HashSet and TreeSet. A concrete class
            // needs a no-argument constructor.
            if(clazz.isInterface()) {
                if(clazz.equals(List.class))
                    clazz= ArrayList.class;
                if(clazz.equals(Set.class))
                    clazz= HashSet.class;
                if(clazz.equals(SortedSet.class))
                    clazz= TreeSet.class;
            }
            Collection collection= (Collection) clazz.newInstance();
            Class itemClass= (Class) getClassFromType(type, 0);
            if(itemClass==null)
            	itemClass= String.class;
            // Kept apart from itemClass so nested element types keep their own arguments. E.g. for
            // List<List<String>>, the inner lists still bind String items.
            Type itemType= getTypeFromType(type, 0);
            while(true) {
                //next token
                Token tok= nextToken();
                if(tok==Token.END_ARRAY)
                    break;
                // Elements share the collection's name, with no index appended as arrays do.
                Object obj= readInternal(name, itemClass, itemType, tok);                    
                collection.add(obj);
                tok= nextToken();
                if(tok==Token.END_ARRAY)
                    break;
                assertIs(Token.COMMA);
            }
            return collection;
        }
        catch(Exception ex) {
            log.log(Level.WARNING, "collection bind failed", ex);
            // Any failure stops the binding, with the position where the collection failed.
            throw JSONException.bindError("unable to bind collection "+name, ex, parser);
        }
    }
    
    /**
     * Chooses by primitive name or wrapper class, e.g. long.class or Long.class with "42" gives
     * Long 42. A malformed number throws NumberFormatException, and a class not listed gives null.
     */
    public static Object readPrimitiveType(Class clazz, String value) {
        if(value==null || value.trim().length()==0)
            return clazz.isPrimitive()?0:null;
        if(clazz.getName().equals("int") || clazz.equals(Integer.class)) {
            return Integer.parseInt(value);
        }
        if(clazz.getName().equals("double") || clazz.equals(Double.class)) {
            return Double.parseDouble(value);
        }
        if(clazz.getName().equals("short") || clazz.equals(Short.class)) {
            return Short.parseShort(value);
        }
        if(clazz.getName().equals("long") || clazz.equals(Long.class)) {
            return Long.parseLong(value);
        }
        if(clazz.getName().equals("float") || clazz.equals(Float.class)) {
            return Float.parseFloat(value);
        }
        if(clazz.getName().equals("boolean") || clazz.equals(Boolean.class)) {
            return Boolean.parseBoolean(value);
        }
        if(clazz.getName().equals("byte") || clazz.equals(Byte.class)) {
            return Byte.parseByte(value);
        }
        if(clazz.getName().equals("char") || clazz.equals(Character.class)) {
            // Only the first character is kept, e.g. "xy" gives 'x'.
            return value.charAt(0);
        }
        if(clazz.equals(BigDecimal.class)) {
            return new BigDecimal(value);
        }
        if(clazz.equals(BigInteger.class)) {
            return new BigInteger(value);
        }
        return null;   
    }  
    
    /**
     * readInternal calls this after assertIs(STRING), so the token there is always a STRING.
     */
    private String convertString(Token token) {
        if(token==Token.STRING)
            return token.value;
        else if(token==Token.NULL)
            return null;
        else
            return null;
    }
    
    private void expectToken(Token tok, Token other) {
        if(tok!=other)
            throw JSONException.syntaxError(parser, other);
    }
}
