/*
 * Tests the JSON library by round trips: a Bean is written with JSON.toJSON, read back with
 * JSON.fromJSON into a new instance, and compared field by field. Other tests check three things:
 * a subclass written after its parent keeps its own field, a binder registered for one class also
 * serves fields declared as a subclass of it, and parse or binding errors report the line and
 * column where reading stopped.
 */
package fr.bribelor.json;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JSONTest {

    public enum Color { RED, GREEN }

    public static class Item {
        public String label;
    }

    /**
     * Bean has one field of each kind the reader must rebuild from the declared type alone:
     * primitives, a boxed number, an enum, arrays, generic lists and maps nested two deep, three
     * date types, a File, a BigDecimal and a wildcard list.
     */
    public static class Bean {
        public String text;
        public int negative;
        public double small;
        public Double large;
        public Color color;
        public String[] tags;
        public List<Item> items;
        public List<List<String>> grid;
        public List<Map<String, Integer>> rows;
        public Map<String, List<Integer>> lists;
        public Date date;
        public Calendar when;
        public Timestamp stamp;
        public int[] numbers;
        public char letter;
        public File file;
        public BigDecimal price;
        public List<? extends Item> extended;
    }

    public static class Parent {
        public String a;
    }

    public static class Child extends Parent {
        public String b;
    }

    public static class Money {
        public int cents;
    }

    public static class Euros extends Money {
    }

    public static class Wallet {
        public Money money;
        public Euros euros;
    }

    @Test
    public void beanRoundTrip() {
        Bean bean = new Bean();
        // The text holds a quote, a backslash, a slash, a newline and a tab, so writing must
        // escape each of them and reading must restore them exactly.
        bean.text = "say \"hi\"\\ / \n\tend";
        bean.negative = -3;
        bean.small = 1.0E-4;
        bean.large = -1.5E12;
        bean.color = Color.GREEN;
        bean.tags = new String[] {"x", "y"};
        Item item = new Item();
        item.label = "first";
        bean.items = Arrays.asList(item);
        bean.grid = Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c"));
        bean.rows = Arrays.asList(Collections.singletonMap("n", -7));
        bean.lists = new HashMap<String, List<Integer>>();
        bean.lists.put("k", Arrays.asList(1, -2));
        bean.date = new Date(1700000000000L);
        bean.when = Calendar.getInstance();
        bean.when.setTimeInMillis(1234567890000L);
        bean.stamp = new Timestamp(1600000000000L);
        bean.numbers = new int[] {4, -5};
        bean.letter = '?';
        bean.file = new File("notes", "a.txt");
        // BigDecimal.equals also compares scale, so the value read must keep "1E+3" with its scale
        // of -3 and not turn it into 1000.
        bean.price = new BigDecimal("1E+3");
        // The declared element type is the wildcard "? extends Item", so the reader must build
        // Item elements from the wildcard's upper bound.
        bean.extended = Arrays.asList(item);

        String json = JSON.toJSON(bean);
        Bean read = (Bean) JSON.fromJSON(json, Bean.class);
        assertEquals(bean.text, read.text);
        assertEquals(-3, read.negative);
        // A delta of 0 asks the double to come back with the exact same value.
        assertEquals(1.0E-4, read.small, 0);
        assertEquals(-1.5E12, read.large, 0);
        assertEquals(Color.GREEN, read.color);
        assertArrayEquals(bean.tags, read.tags);
        assertEquals("first", read.items.get(0).label);
        assertEquals(bean.grid, read.grid);
        assertEquals(bean.rows, read.rows);
        assertEquals(bean.lists, read.lists);
        assertEquals(bean.date, read.date);
        assertTrue(json.contains("\"" + new JSON.DateAdapter().toString(bean.when.getTime()) + "\""));
        assertEquals(bean.when.getTime(), read.when.getTime());
        assertEquals(bean.stamp, read.stamp);
        assertArrayEquals(bean.numbers, read.numbers);
        assertEquals('?', read.letter);
        assertEquals(bean.file, read.file);
        assertEquals(bean.price, read.price);
        assertEquals("first", read.extended.get(0).label);

        // prettyPrint takes the already written JSON and an indent string; its output must keep
        // the numbers as written and add line breaks.
        String pretty = JSON.prettyPrint(json, "  ");
        assertTrue(pretty.contains("-1.5E12"));
        assertTrue(pretty.contains("\n"));
    }

    @Test
    public void subclassWrittenAfterParentKeepsItsOwnField() {
        // Parent is written first and Child afterwards, so the test checks that Child's field list
        // includes its own b as well as the inherited a.
        Parent parent = new Parent();
        parent.a = "x";
        // Only the public field appears, with no spaces added.
        assertEquals("{\"a\":\"x\"}", JSON.toJSON(parent));
        Child child = new Child();
        child.a = "x";
        child.b = "y";
        assertEquals("y", ((Child) JSON.fromJSON(JSON.toJSON(child), Child.class)).b);
    }

    @Test
    public void registeredBinderServesItsClassAndSubclasses() throws Exception {
        JSON.registerBinder(Money.class, new JSONBinder() {
            public Object read(Class<?> clazz, Type type, JSONReader reader) {
                try {
                    // read is given the concrete class being bound, so newInstance builds a Euros
                    // for the euros field and a Money for the money field.
                    Money money = (Money) clazz.newInstance();
                    // assertIs requires the next token to be a string and returns it; for "5
                    // cents" the suffix is removed and 5 is parsed.
                    money.cents = Integer.parseInt(reader.assertIs(JSONTokenizer.Token.STRING).value.replace(" cents", ""));
                    return money;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            public void write(Object obj, JSONWriter jsonWriter) {
                // Each Money becomes one JSON string, for example cents 7 is written as "7 cents".
                jsonWriter.write(((Money) obj).cents + " cents");
            }
        });
        Wallet wallet = new Wallet();
        wallet.money = new Money();
        wallet.money.cents = 5;
        wallet.euros = new Euros();
        wallet.euros.cents = 7;
        String json = JSON.toJSON(wallet);
        assertTrue(json.contains("\"5 cents\""));
        assertTrue(json.contains("\"7 cents\""));
        Wallet read = (Wallet) JSON.fromJSON(json, Wallet.class);
        assertEquals(5, read.money.cents);
        assertEquals(7, read.euros.cents);
    }

    @Test
    public void malformedJSONNamesLineAndColumn() {
        try {
            JSON.fromJSON("{\"text\":\n \"a\" \"b\"}", Bean.class);
            fail("malformed JSON");
        } catch (JSONException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 2 column 8"));
        }
        try {
            // This text is valid JSON, but a string cannot bind to a List field, so the error
            // comes from binding rather than parsing; column 13 is the closing quote of "x".
            JSON.fromJSON("{\"items\": \"x\"}", Bean.class);
            fail("a string for a list");
        } catch (JSONException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 1 column 13"));
        }
    }
}
