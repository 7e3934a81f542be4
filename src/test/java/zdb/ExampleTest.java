package zdb;

import static org.junit.Assert.*;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the README's library example twice on one data folder, each run in a new process, so the
 * second one reopens the store that the first one left.
 */
public class ExampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String example(String text) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // Runs the source file directly with the test's class path, so each run is a new JVM that
        // reopens the folder.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "example/Example.java",
                tmp.getRoot().getPath(), "text:first", text).start();
        // The output is read before waitFor, so a full pipe cannot stall the child.
        String out = IOUtils.toString(process.getInputStream(), "utf-8");
        assertEquals(0, process.waitFor());
        return out;
    }

    @Test
    public void secondRunFindsTheFirstRunsNotes() throws Exception {
        String first = example("first note");
        // The backreference ties the found id to the stored one.
        assertTrue(first, first.matches("Stored ([-0-9a-f]+): first note\nFound \\1: first note\nNotes in the bucket: 1\n"));
        String second = example("second note");
        // The query text:first finds only the first run's note, while the count of 2 shows both
        // runs' notes are kept.
        assertTrue(second, second.matches("(?s)Stored .*\nFound [-0-9a-f]+: first note\nNotes in the bucket: 2\n"));
    }
}
