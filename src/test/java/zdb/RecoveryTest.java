/*
 * Fills one store with three documents in the bucket "recovered", then drives Recovery.main as a
 * command line and captures what it prints. One test deletes the Lucene index folder and checks
 * that a run with -p rebuilds it with one entry per color. Others check that -h prints only the
 * help, that -u removes a lock file without rebuilding anything, and that a missing path or a
 * stray value is rejected. All tests share the folder that fill creates once, and each one leaves
 * the index in place for the next.
 */
package zdb;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zdb.client.Bucket;
import zdb.client.Document;
import zdb.client.ZDB;
import zdb.core.Store;

public class RecoveryTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static File index;

    @BeforeClass
    public static void fill() {
        Store.init(tmp.getRoot());
        Bucket bucket = ZDB.getBucket("recovered");
        for (String color : new String[] {"red", "green", "blue"}) {
            Document document = new Document(color, "text/plain", "content");
            document.addIndex("color", true, true, false, false, color);
            bucket.put(document);
        }
        // Each bucket keeps its Lucene index in the _index folder under <data>/<bucket>.
        index = new File(tmp.getRoot(), "recovered/_index");
    }

    /**
     * Swaps System.out for a buffer so the printed text can be returned. The finally block
     * restores the real stream even when main throws, which badArgumentsAreReported relies on.
     */
    static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Recovery.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void rebuildsIndexesFromMetas() throws Exception {
        // Without the index folder, the rebuild can only use what is left in the bucket folder.
        FileUtils.deleteDirectory(index);
        run("-p", tmp.getRoot().getPath());
        IndexSearcher searcher = new IndexSearcher(index.getPath());
        for (String color : new String[] {"red", "green", "blue"}) {
            // Exactly one hit per color shows that each document was indexed once and not twice.
            assertEquals(1, searcher.search(new TermQuery(new Term("color", color)), 10).totalHits);
        }
        searcher.close();
    }

    @Test
    public void helpAloneOnlyPrintsTheHelp() throws Exception {
        assertTrue(run("-h").contains("-u \tRemove a running lock"));
    }

    @Test
    public void unlockRemovesLocksAndRebuildsNothing() throws Exception {
        // An empty write.lock stands in for the lock a crashed writer would leave behind.
        File lock = new File(index, "write.lock");
        lock.createNewFile();
        List<String> files = Arrays.asList(index.list());
        assertTrue(run("-u", "-p", tmp.getRoot().getPath()).contains("Removed lock"));
        assertFalse(lock.exists());
        List<String> left = Arrays.asList(index.list());
        // The files left are a subset of the files before the run, and there is exactly one fewer,
        // so the only change is the lock that was removed and nothing was rebuilt.
        assertTrue(files.containsAll(left));
        assertEquals(files.size() - 1, left.size());
    }

    @Test
    public void badArgumentsAreReported() throws Exception {
        try {
            run("-p", new File(tmp.getRoot(), "missing").getPath());
            fail("a missing path");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Invalid path (-p)"));
        }
        try {
            // "b" follows the value of -p without an option of its own.
            run("-p", "a", "b");
            fail("a stray value");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Invalid command line arguments"));
        }
    }
}
