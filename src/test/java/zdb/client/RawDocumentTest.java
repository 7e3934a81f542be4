/*
 * Stores a raw Document with two index entries, then reads it back with and without its content
 * loaded, and deletes it. After the delete, get throws DocumentDoesNotExistException carrying the
 * id, and deleting an id that was never stored throws the same exception. A further test shows
 * that an entry marked not to be indexed is kept in the stored data but cannot be searched. All
 * tests share the bucket "raw" and use distinct ids.
 */
package zdb.client;

import static org.junit.Assert.*;

import java.io.File;

import org.apache.commons.io.IOUtils;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zdb.core.Store;
import zdb.exceptions.DocumentDoesNotExistException;

public class RawDocumentTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void init() {
        Store.init(tmp.getRoot());
    }

    @Test
    public void storesReadsAndDeletesRawDocument() throws Exception {
        Bucket bucket = ZDB.getBucket("raw");
        Document document = new Document("doc1", "text/plain", "hello raw world");
        document.addIndex("title", true, true, true, false, "Raw title");
        document.addIndex("color", true, true, false, true, "red");
        bucket.put(document);
        // The document's metadata is kept as <bucket>/<id>.meta.
        assertTrue(new File(tmp.getRoot(), "raw/doc1.meta").isFile());

        // With true, the returned document can give its content as a String directly.
        Document read = bucket.get("doc1", true);
        assertEquals("text/plain", read.mimeType);
        assertEquals("Raw title", read.getIndex("title").value);
        assertTrue(read.getIndex("title").fulltext);
        assertEquals("red", read.getIndex("color").value);
        assertTrue(read.getIndex("color").exact);
        assertEquals("hello raw world", read.content());
        Document raw = bucket.get("doc1", false);
        // With false, the content is read as a stream and decoded as UTF-8 here.
        assertEquals("hello raw world", IOUtils.toString(raw.rawContent(), "utf-8"));
        // Released, the read lock no longer stands in the way of the delete below.
        raw.release();

        assertTrue(bucket.exists("doc1"));
        bucket.delete("doc1");
        assertFalse(bucket.exists("doc1"));
        try {
            bucket.get("doc1", true);
            fail("a deleted document");
        } catch (DocumentDoesNotExistException e) {
            // The exception carries the missing id.
            assertEquals("doc1", e.id);
        }
    }

    @Test
    public void entryNotIndexedIsKeptButNotSearched() throws Exception {
        Bucket bucket = ZDB.getBucket("raw");
        Document document = new Document("d4", "text/plain", "kept only");
        document.addIndex("color", true, true, false, true, "violet");
        document.addIndex("memo", true, false, false, false, "secret");
        bucket.put(document);

        Document read = bucket.get("d4", true);
        assertEquals("violet", read.getIndex("color").value);
        assertEquals("secret", read.getIndex("memo").value);
        assertEquals(1, bucket.search("color:violet").count());
        assertEquals(0, bucket.search("memo:secret").count());
    }

    @Test(expected = DocumentDoesNotExistException.class)
    public void deleteOfMissingDocumentThrows() {
        ZDB.getBucket("raw").delete("missing");
    }
}
