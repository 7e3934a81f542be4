/*
 * Splits JSON text read from a Reader into tokens on demand, one per nextToken call. A private
 * CharReader pulls characters one at a time, keeps the line, column and a character count for
 * error messages, and can hold back one character so the next token starts with it. nextToken runs
 * a small state machine over Token kinds, building string, number and bare-word text in buffer.
 * set records each result, tracks map nesting in depth and, on the first EOF, adds timing and
 * counts to the static totals.
 */
package fr.bribelor.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

public class JSONTokenizer {

    private CharReader charReader;
    /**
     * Text of the token being built; nextChar appends a character only when the following one is
     * read, so the character that ends a token never lands in it.
     */
    private String buffer = "";
    /**
     * Last character read and not yet appended to buffer; -1 means nothing is pending, which
     * skip() and the start of nextToken use to drop a character.
     */
    private int prevc = -1;
    private Token currentToken;

    /**
     * Changed only by set: START_MAP adds one and END_MAP subtracts one, while arrays leave it
     * alone.
     */
    public int depth = 0;
    /**
     * Static totals are summed across all tokenizers. They are updated only when the first EOF token
     * is produced.
     */
    public static long totalbytes = 0;
    public static long totaltokens = 0;
    /**
     * Incremented by every set call, and switchTo goes through set, so a string, number or bare
     * word adds two.
     */
    public long tokens;
    public static long totalmillis = 0;
    /**
     * Milliseconds from construction to the first EOF token, so time before the first nextToken
     * call is included.
     */
    public long millis;
    private long startMillis;

    /**
     * value is a field of the shared enum constant, so each set overwrites it for every tokenizer
     * using that constant; read it before the next nextToken call. Kinds built with skipSpace
     * false keep whitespace inside the token instead of skipping it.
     */
    public static enum Token {

        EOF("end of stream"),
        COMMA(","),
        SEMICOLON(":"),
        START_MAP("{"),
        END_MAP("}"),
        START_ARRAY("["),
        END_ARRAY("]"),
        BOOLEAN("boolean"),
        NUMBER("number", false),
        NULL("null"),
        COMPAT_KEY("(reserved)", false),
        WS("(white space)"),
        STRING("string", false),
        ESCAPE("backslash", false);
        private String name;
        public String value;
        private boolean skipSpace = true;

        private Token(String name) {
            this(name, true);
        }

        private Token(String name, boolean skipSpace) {
            this.name = name;
            this.skipSpace = skipSpace;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name + (value != null ? " value:" + value : "");
        }
    }

    public JSONTokenizer(Reader reader) {
        charReader = new CharReader(reader, true);
        startMillis = System.currentTimeMillis();
    }

    public JSONTokenizer(InputStream is, String charset) throws UnsupportedEncodingException {
        this(new InputStreamReader(is, charset));
    }

    public JSONTokenizer(String jsondata) {
        this(new StringReader(jsondata));
    }

    public int getLineNo() {
        return charReader.lineno;
    }

    public int getColumn() {
        return charReader.column;
    }

    public String getLine() {
        return charReader.line.toString();
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Counts characters delivered by the Reader, not encoded bytes; a pushed-back character is
     * uncounted until it is read again.
     */
    public long getOffset() {
        return charReader.bytesread;
    }

    /**
     * Wraps the Reader with one character of pushback, and line and column tracking for error
     * reports.
     */
    private static class CharReader {

        private long bytesread = 0;
        private Reader reader;
        private int current = -1;
        // -2 means no character is pushed back
        private int pushedBack = -2;
        private int skipCount = 0;
        private int b1 = 0;
        public int lineno = 1;
        public int column = 0;
        private StringBuffer line = new StringBuffer();
        private StringBuffer buffer = new StringBuffer();
        private boolean skip = false;
        private boolean iseof = false;

        public CharReader(Reader reader, boolean ext) {
            this.reader = reader;
        }

        public int next() {
            try {
                // A pushed-back character is replayed without touching lineno, column or line,
                // since it was recorded when first read.
                if (pushedBack != -2) {
                    current = pushedBack;
                    pushedBack = -2;
                } else {
                    current = reader.read();
                    // A newline starts a new line: column returns to 0 and line is emptied, so
                    // getLine shows only the current line up to the last character read.
                    if (current == '\n') {
                        lineno++;
                        column = 0;
                        line.delete(0, line.length());
                    } else if (current != -1) {
                        column++;
                        line.append((char) current);
                        buffer.append((char) current);
                    }
                }
                // Once -1 is returned, iseof stays true, and nextToken then answers EOF without
                // reading again.
                if (current == -1) {
                    iseof = true;
                } else {
                    bytesread++;
                }
                return current;
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        private boolean eof() {
            return iseof;
        }

        public void pushback() {
            // Only one character can be held, and it is always the last one returned by next.
            pushedBack = current;
            // The end of input (-1) was never counted.
            if (current != -1) {
                bytesread--;
            }
        }

        public void skip() {
            skipCount++;
        }
    }

    private boolean isSpace(int c) {
        return (c == ' ' || c == '\t' || c == '\n' || c == '\r');
    }

    private boolean isNumeric(int c) {
        return (Character.isDigit(c) || c == '.' || c == 'e' || c == 'E' || c == '-' || c == '+');

    }

    private boolean isKeyCar(int c) {
        return (Character.isLetter(c) || Character.isDigit(c) || c == '_' || c == '-' || c == '.');
    }

    /**
     * Called with the character after a backslash, when nextChar has already put the backslash in
     * buffer; that backslash is cut off and the decoded character appended instead. skip() then
     * clears prevc so the escape letter itself is not appended. For u, four more characters are
     * read straight from charReader and parsed as hex, e.g. 0041 gives 'A'; non-hex text makes
     * parseInt throw NumberFormatException.
     */
    private void processEscapeChar(int c) {
        buffer = buffer.substring(0, buffer.length() - 1);
        switch (c) {
            case '"':
                buffer += "\"";
                break;
            case '\\':
                buffer += "\\";
                break;
            case '/':
                buffer += "/";
                break;
            case 'b':
                buffer += "\b";
                break;
            case 'f':
                buffer += "\f";
                break;
            case 'n':
                buffer += "\n";
                break;
            case 'r':
                buffer += "\r";
                break;
            case 't':
                buffer += "\t";
                break;
            case 'u':
                int unicode = Integer.parseInt(nextString(4), 16);
                buffer += String.valueOf((char) unicode);
                break;

            default:
                // c is an int, so the message shows its numeric code, not the character.
                throw new java.lang.RuntimeException("Warning ! char '" + c + "' is invalid escape character");
        }
        skip();

    }

    private void skip() {
        prevc = -1;
    }

    /**
     * For input 12, the '1' and '2' are appended on the reads that follow them, and the ','
     * returned last never is.
     */
    private int nextChar() {
        if (prevc != -1) {
            buffer += (char) prevc;
        }
        prevc = charReader.next();
        return prevc;

    }

    /**
     * Reads straight from charReader, bypassing buffer and prevc, and returns fewer than len
     * characters if input ends first.
     */
    private String nextString(int len) {
        String str = "";
        for (int i = 0; i < len; i++) {
            int b = charReader.next();
            if (b == -1) {
                break;
            }
            str += (char) b;
        }
        return str;
    }

    /**
     * The token is consumed whether or not it matches.
     */
    public Token expect(Token expected) {
        Token t = nextToken();
        if (t != expected) {
            throw JSONException.grammarError(this, expected);
        }
        return t;
    }

    /**
     * Changes state in the middle of a token; going through set clears buffer, which drops any
     * whitespace appended while skipping, and leaves currentToken at the intermediate kind.
     */
    private Token switchTo(Token token) {
        return set(token);
    }

    private Token set(Token newToken, String tokenValue) {
        newToken.value = tokenValue;
        currentToken = newToken;
        buffer = "";
        tokens++;
        if (newToken == Token.START_MAP) {
            depth++;
        } else if (newToken == Token.END_MAP) {
            depth--;
        } else if (newToken == Token.EOF) {
            millis = System.currentTimeMillis() - startMillis;
            totalmillis += millis;
            totalbytes += charReader.bytesread;
            totaltokens += tokens;
        }
        return newToken;
    }

    private Token set(Token newToken) {
        return set(newToken, null);
    }

    public Token currentToken() {
        return currentToken;
    }

    public Token nextToken() {
        // Once the reader has hit -1, every later call returns EOF again, counted once.
        if (charReader.eof()) {
            return currentToken == Token.EOF ? currentToken : set(Token.EOF);
        }

        Token token = Token.WS;

        // Drops the character left pending by the previous call so it is not appended to this
        // token.
        prevc = -1;
        while (true) {

            int c = nextChar();
            // Whitespace is skipped only in WS state; the space stays in prevc and reaches buffer
            // on the next read, but set or switchTo clears buffer before it is used.
            if (isSpace(c) && token.skipSpace) {
                charReader.skip();
                continue;
            }

            switch (token) {
                // A bare word runs until a character that cannot be in a key, which is pushed
                // back. For example, true gives BOOLEAN "true", null gives NULL, and name gives
                // STRING "name".
                case COMPAT_KEY:
                    if (!isKeyCar(c)) {
                        charReader.pushback();
                        if ("null".equals(buffer)) {
                            return set(Token.NULL, null);
                        } else if ("true".equals(buffer) || "false".equals(buffer)) {
                            return set(Token.BOOLEAN, buffer);
                        } else {
                            return set(Token.STRING, buffer);
                        }
                    }
                    break;

                case ESCAPE:
                    processEscapeChar(c);
                    token = Token.STRING;
                    break;

                // buffer starts with the opening quote, appended on the first read after the
                // switch, and the closing quote is never appended; for "ab", buffer is "\"ab" and
                // substring(1) gives ab.
                case STRING:
                    if (c == '\\') {
                        token = Token.ESCAPE;
                        // Going round again appends the backslash to buffer and hands the next
                        // character to the ESCAPE case.
                        continue;
                    } else if (c == '\"') {
                        return set(token, buffer.substring(1, buffer.length()));
                    } else if (c == -1) {
                        throw JSONException.parseError("unterminated string", this);
                    } else {
                        break;
                    }
                case NUMBER:
                    // A digit or a leading '-' switches to NUMBER. After that, digits, '.', 'e',
                    // 'E', '-' and '+' are accepted without checking their order.
                    if (!isNumeric(c)) {
                        // The terminator, such as ',' or '}', is pushed back to start the next
                        // token; the value is the text as read, e.g. -1.5e3, not converted.
                        charReader.pushback();
                        return set(token, buffer);
                    } else {
                        break;
                    }

                default:
                    if (c == '[') {
                        return set(Token.START_ARRAY);
                    } else if (c == ']') {
                        return set(Token.END_ARRAY);
                    } else if (c == '{') {
                        return set(Token.START_MAP);
                    } else if (c == '}') {
                        return set(Token.END_MAP);
                    } else if (c == ':') {
                        return set(Token.SEMICOLON);
                    } else if (c == ',') {
                        return set(Token.COMMA);
                    } else if (c == '\"') {
                        token = switchTo(Token.STRING);
                        break;
                    } else if (Character.isDigit(c) || c == '-') {
                        token = switchTo(Token.NUMBER);
                        break;
                    } else if (Character.isLetter(c)) {
                        token = switchTo(Token.COMPAT_KEY);
                        break;
                    } else if (c == -1) {
                        // Reaching -1 between tokens is a normal end, unlike inside a string.
                        return set(Token.EOF);
                    } else {
                        throw JSONException.parseError("Unexpected character found:" + (char) c, this);
                    }
            }

        }
    }

}
