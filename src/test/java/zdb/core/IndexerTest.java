/*
 * Tests the indexing layer: the analyzer built by Indexer, LuceneUtils creating an analyzer by
 * class name with a fallback constructor, merging once the zdb.optimize threshold is passed, and
 * shutdown releasing the index write lock. The static block must set the property before Indexer
 * is first loaded.
 */
package zdb.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.index.IndexReader;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zdb.client.Bucket;
import zdb.client.Document;
import zdb.client.ZDB;
import zdb.exceptions.UnexpectedException;
import zdb.utils.LuceneUtils;

public class IndexerTest {

    static {
        // Read once, when Indexer is loaded; this class runs in a JVM of its own.
        System.setProperty("zdb.optimize", "2");
    }

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void analyzerIsBuiltWithTheDefaultVersion() throws Exception {
        // "The Fox" gives "fox" as its first token: the text is lowercased and "The" is dropped as
        // a stop word.
        TokenStream tokens = Indexer.getAnalyser().tokenStream("f", new StringReader("The Fox"));
        assertTrue(tokens.incrementToken());
        assertEquals("fox", ((TermAttribute) tokens.getAttribute(TermAttribute.class)).term());
        // Only the Version constructor (2.9) counts the stop word that was dropped.
        assertEquals(2, ((PositionIncrementAttribute) tokens.getAttribute(PositionIncrementAttribute.class)).getPositionIncrement());
    }

    @Test
    public void analyzerFallsBackToNoArgumentConstructor() {
        // WhitespaceAnalyzer is still built from its name; an unknown class name becomes an
        // UnexpectedException whose cause is the ClassNotFoundException.
        assertTrue(LuceneUtils.instanciateDefaultVersionAnalyzer(WhitespaceAnalyzer.class.getName()) instanceof WhitespaceAnalyzer);
        try {
            LuceneUtils.instanciateDefaultVersionAnalyzer("no.such.Analyzer");
            fail("an unknown analyzer class");
        } catch (UnexpectedException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }

    @Test
    public void optimizesPastThresholdAndShutsDown() throws Exception {
        Store.init(tmp.getRoot());
        Bucket bucket = ZDB.getBucket("upkeep");
        for (int i = 0; i < 4; i++) {
            Document document = new Document("d" + i, "text/plain", "content");
            document.addIndex("n", true, true, false, false, "v" + i);
            bucket.put(document);
        }
        File index = new File(tmp.getRoot(), "upkeep/_index");
        // The index is opened for reading while Indexer still holds its write lock, which reading
        // does not need.
        IndexReader reader = IndexReader.open(index);
        // The fourth store merged the first three into one segment, then added its own.
        assertEquals(2, reader.getSequentialSubReaders().length);
        // Merging kept all four documents.
        assertEquals(4, reader.numDocs());
        reader.close();
        // Fetching the indexes of an id that was never stored gives an empty result rather than an
        // error.
        assertTrue(Store.fetchAllIndexes("upkeep", "missing").isEmpty());

        // The write lock is held while the bucket's writer is open; shutdown closes it and the
        // lock file goes away.
        assertTrue(new File(index, "write.lock").exists());
        Indexer.shutdown();
        assertFalse(new File(index, "write.lock").exists());
    }
}
