/*
 * Checks the order in which the store must be started: before Store.init, getBucket throws
 * UnexpectedException "ZDB not started". Afterwards it opens a local bucket, with its index folder
 * under the data folder, and rejects a name that looks like a URL. The first check only holds
 * while no Store.init has run in this JVM.
 */
package zdb.client;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zdb.core.Store;
import zdb.exceptions.UnexpectedException;

public class OpenStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensStoreAndBucket() throws Exception {
        try {
            ZDB.getBucket("early");
            fail("a bucket before Store.init");
        } catch (UnexpectedException e) {
            assertEquals("ZDB not started", e.getMessage());
        }
        File data = new File(tmp.getRoot(), "data");
        Store.init(data);
        ZDB.getBucket("open");
        assertTrue(new File(data, "open/_index").isDirectory());
        try {
            ZDB.getBucket("http://host/open");
            fail("a remote bucket");
        } catch (UnsupportedOperationException e) {
            assertEquals("Not supported yet.", e.getMessage());
        }
    }
}
