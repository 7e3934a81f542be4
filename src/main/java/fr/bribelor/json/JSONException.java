/*
 * Unchecked exception for tokenizing and binding errors. Its static factories build messages from
 * the tokenizer's line, column and current line text.
 */
package fr.bribelor.json;

import java.util.Formatter;

import fr.bribelor.json.JSONTokenizer.Token;

/**
 * Exceptions for json errors
 */
public class JSONException extends RuntimeException {

	public JSONException(String message) {
		super(message);
	}
	
	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public static JSONException grammarError(JSONTokenizer tokenizer, Token expected) {
        Formatter fmt= new Formatter();
        // Reports the expected token and the one actually current, with its value, so a mismatch
        // can be located in the input.
        fmt.format("error in json content : line %d column %d. expected %s and has %s. line is %s. token is %s", tokenizer.getLineNo(), tokenizer.getColumn(),
                expected.name(), tokenizer.currentToken().name(), tokenizer.getLine(), tokenizer.currentToken().value);
        return new JSONException(fmt.toString());
	}

	public static JSONException syntaxError(JSONTokenizer tokenizer, Token expected) {
        // Gives only the position and the line text, with no token detail.
        String msg= new Formatter().format("syntax error in json content, line %d column %d. line is %s", tokenizer.getLineNo(), tokenizer.getColumn(), tokenizer.getLine()).toString();
        return new JSONException(msg);
    }
	
    /**
     * The message is kept as it is, '%' included, before the position.
     */
    public static JSONException parseError(String message, JSONTokenizer tokenizer) {
        Formatter fmt= new Formatter();
        fmt.format("%s, line %d column %d. line is %s", message, tokenizer.getLineNo(), tokenizer.getColumn(), tokenizer.getLine());
        return new JSONException(fmt.toString());
    }    
    
    /**
     * Same message shape as parseError, but keeps the underlying exception as the cause.
     */
    public static JSONException bindError(String message, Exception ex, JSONTokenizer tokenizer) {
    	 Formatter fmt= new Formatter();
         fmt.format("%s, line %d column %d. line is %s", message, tokenizer.getLineNo(), tokenizer.getColumn(), tokenizer.getLine());
         return new JSONException(fmt.toString(), ex);
    }
}
