/*
 * Stores annotated objects in the bucket "objects" and reads them back. Account covers a field
 * kept but not indexed, a nested list, an indexed int array and an indexed getter. Tag, as its own
 * comment says, is written and read by its own methods, so its stored content is just the word.
 * Each test uses its own ids, so the order the tests run in does not matter.
 */
package zdb.client;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zdb.client.annotations.ID;
import zdb.client.annotations.Index;
import zdb.core.Store;

public class ObjectTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @zdb.client.annotations.Document
    public static class Account {
        @ID
        public String id;
        @Index(indexed = false)
        public int balance;
        public List<List<String>> owners;
        @Index
        public int[] codes;

        /**
         * The getter's index is named after the property, so getOwnerNames is searched as
         * "ownerNames". Its value here is "[[Ann, Bob], [Cid]]", and fulltext analysis lets "cid"
         * match.
         */
        @Index(fulltext = true)
        public String getOwnerNames() {
            return owners.toString();
        }
    }

    /** Written and read by its own methods rather than by the JSON library. */
    @zdb.client.annotations.Document
    public static class Tag {
        @ID
        public String id;
        @Index
        public String word;

        public String toJSON() {
            return word;
        }

        public static Tag fromJSON(String json) {
            Tag tag = new Tag();
            tag.word = json;
            return tag;
        }
    }

    static Bucket bucket;

    @BeforeClass
    public static void init() {
        Store.init(tmp.getRoot());
        bucket = ZDB.getBucket("objects");
    }

    @Test
    public void storesAndReadsObjects() throws Exception {
        Account account = new Account();
        account.balance = -42;
        account.owners = Arrays.asList(Arrays.asList("Ann", "Bob"), Arrays.asList("Cid"));
        account.codes = new int[] {7, 9};
        bucket.put(account);
        // put assigns an id to an object whose id field is null.
        assertNotNull(account.id);

        Account read = bucket.get(account.id, Account.class);
        assertEquals(account.id, read.id);
        assertEquals(-42, read.balance);
        assertEquals(account.owners, read.owners);
        assertArrayEquals(account.codes, read.codes);
        assertEquals(account.id, bucket.search("codes:9", Account.class).one(null).id);
        assertEquals(account.id, bucket.search("ownerNames:cid", Account.class).one(null).id);

        // delete accepts the object itself; exists then reports false for its id.
        bucket.delete(account);
        assertFalse(bucket.exists(account.id));
    }

    @Test
    public void usesTheClassOwnJSONMethods() throws Exception {
        Tag tag = new Tag();
        // A preset id is kept, so the tag can be fetched as "t1".
        tag.id = "t1";
        tag.word = "plain text, not JSON";
        bucket.put(tag);
        // The stored content is the plain string that toJSON returned, not a JSON encoding of the
        // object.
        assertEquals("plain text, not JSON", bucket.get("t1", false).content());
        assertEquals(tag.word, bucket.get("t1", Tag.class).word);
    }
}
