/*
 * Fills the bucket "rawsearch" with three documents, each with a fulltext title and a rank, then
 * checks hit counts, scores, sorting by rank, paging and single-hit lookups. Hits are Document
 * objects, and ids() releases each one after reading its id. The other two tests use buckets of
 * their own. One shows that ids() results reflect a later update and delete; the other runs
 * searches while a second thread keeps storing.
 */
package zdb.client;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zdb.core.Store;

public class RawSearchTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static Bucket bucket;

    @BeforeClass
    public static void fill() {
        Store.init(tmp.getRoot());
        bucket = ZDB.getBucket("rawsearch");
        // Each row is id, title and rank: a has rank 3, b has 1 and c has 2.
        String[][] rows = {{"a", "Quick brown fox", "3"}, {"b", "Lazy and brown dog", "1"}, {"c", "Green turtle", "2"}};
        for (String[] row : rows) {
            Document document = new Document(row[0], "text/plain", "content " + row[0]);
            document.addIndex("title", true, true, true, false, row[1]);
            document.addIndex("rank", true, true, false, false, row[2]);
            bucket.put(document);
        }
    }

    /**
     * Joins the ids in hit order and releases every document once its id has been read.
     */
    static String ids(List<Document> documents) {
        StringBuilder ids = new StringBuilder();
        for (Document document : documents) {
            ids.append(document.id);
            document.release();
        }
        return ids.toString();
    }

    @Test
    public void findsStoredDocuments() throws Exception {
        List<Document> hits = bucket.search("title:brown").all("title");
        assertEquals(2, hits.size());
        Document hit = hits.get(0);
        // A score of NaN would mean no relevance was computed; it must be a positive number.
        assertFalse(Float.isNaN(hit.score));
        assertTrue(hit.score > 0);
        assertTrue(hit.getIndex("title").value.contains("brown"));
        // Called only to release the hits.
        ids(hits);

        assertEquals(2, bucket.search("title:brown").count());
        // The query is analyzed as the index was, stop words counted.
        assertEquals(1, bucket.search("title:\"lazy and brown\"").count());
        // "brown" matches a (rank 3) and b (rank 1); sorted by rank this gives "ba".
        assertEquals("ba", ids(bucket.search("title:brown").orderBy("rank").all(null)));
        // search() with no query matches every document: b, c, a by rank 1, 2, 3.
        assertEquals("bca", ids(bucket.search().orderBy("rank").all(null)));
        // With a page size of 1, position 1 of "bca" is c.
        assertEquals("c", ids(bucket.search().orderBy("rank").page(1, 1, null)));
        // The single hit is wrapped in a list so ids() can release it.
        assertEquals("c", ids(Arrays.asList(bucket.search("title:turtle").one(null))));
        // one returns null when nothing matches.
        assertNull(bucket.search("title:cat").one(null));
        // An order on a field that no document holds falls back to relevance.
        assertEquals(3, bucket.search().orderBy("nofield").all(null).size());
    }

    @Test
    public void idsLeaveDocumentsFreeToChange() throws Exception {
        Bucket bucket = ZDB.getBucket("rawids");
        Document document = new Document("d", "text/plain", "content d");
        document.addIndex("title", true, true, true, false, "Red kite");
        bucket.put(document);
        assertEquals(Arrays.asList("d"), bucket.search("title:kite").ids());

        Document update = new Document("d", "text/plain", "content d2");
        update.addIndex("title", true, true, true, false, "Red hawk");
        // Storing under the same id replaces the old index entry, so "kite" no longer matches.
        bucket.put(update);
        assertEquals(0, bucket.search("title:kite").count());
        assertEquals(Arrays.asList("d"), bucket.search("title:hawk").ids());
        bucket.delete("d");
        // delete removes the document from the index as well.
        assertEquals(0, bucket.search("title:hawk").count());
    }

    @Test
    public void searchesWhileAnotherThreadStores() throws Exception {
        // A bucket of its own keeps the count of 100 free of documents from the other tests.
        final Bucket bucket = ZDB.getBucket("rawbusy");
        Thread writer = new Thread() {
            public void run() {
                // The ids w0 to w99 are distinct, so each put adds a document.
                for (int i = 0; i < 100; i++) {
                    Document document = new Document("w" + i, "text/plain", "content");
                    document.addIndex("title", true, true, true, false, "busy");
                    bucket.put(document);
                }
            }
        };
        writer.start();
        // Each store closes the searcher that it replaces: never under a search that reads it.
        while (writer.isAlive()) {
            bucket.search("title:busy").ids();
        }
        writer.join();
        // Once the writer has finished, all 100 documents are visible to a new search.
        assertEquals(100, bucket.search("title:busy").count());
    }
}
