/*
 * Rebuilds the Lucene index of every bucket under the directory given with -p by replaying the
 * .meta files kept in each bucket, or, with -u, only deletes leftover index write locks. main
 * parses the arguments into the static GetOpt map first, and every other method reads the path
 * from it, so they rely on main having set opt. For each bucket the old _index folder is deleted
 * and recreated, then filled with one Lucene document per .meta file and optimized.
 */
package zdb;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;

import zdb.core.Indexer;
import zdb.core.Store;

public class Recovery {

    /**
     * Filled once by main; getPath reads -p from it, so the recovery methods need main to have run
     * first.
     */
    static GetOpt opt;

    public static void main(String[] args) throws Exception {
        opt = new GetOpt(args);
        // -h takes precedence over everything and -u over a rebuild, since each returns before
        // recoverBuckets is reached.
        if (opt.containsKey("h")) {
            printHelp();
            return;
        }
        if (opt.containsKey("u")) {
            removeLocks();
            return;
        }
        recoverBuckets();
        System.out.println("Done.");
    }

    public static void recoverBuckets() throws IOException {
        File path = getPath();
        System.out.println("ZDB Recovery in " + path.toString());
        // The store is initialised on the root before any bucket is read, since recoverBucket
        // calls Store.readMetas.
        Store.init(path);
        File[] buckets = path.listFiles();
        for (File file : buckets) {
            // Only subdirectories count as buckets; plain files in the root are skipped.
            if (file.isDirectory()) {
                System.out.println("");
                System.out.println("Recovering bucket: " + file.getName());
                recoverBucket(file);
            }
        }
    }

    /**
     * Remove the index lock left by a running ZDB in each bucket of the -p path; nothing is
     * rebuilt.
     */
    public static void removeLocks() {
        // Every child of the path is tried, files included; delete returns false where no lock
        // exists, so only real removals are printed.
        for (File file : getPath().listFiles()) {
            File lock = new File(file, "_index/write.lock");
            if (lock.delete()) {
                System.out.println("Removed lock: " + lock.toString());
            }
        }
    }

    static File getPath() {
        // The key is "p" because GetOpt strips dashes and lowercases keys, so -p and --P both end
        // up here.
        File path = new File(opt.get("p"));
        if (!path.exists()) {
            throw new RuntimeException("Invalid path (-p): " + path.toString());
        }
        return path;
    }

    /**
     * Rebuild the index of a bucket from the .meta files present in it.
     */
    public static void recoverBucket(File bucketPath) throws IOException {
        File indexRoot = new File(bucketPath, "_index");
        // The old index is removed entirely, so the rebuilt one holds only documents found in the
        // .meta files.
        FileUtils.deleteDirectory(indexRoot);
        System.out.println("Listing files in bucket " + bucketPath.getName());
        File[] childs = bucketPath.listFiles(
                new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".meta")) {
                            return true;
                        }
                        return false;
                    }
                });
        indexRoot.mkdir();
        if (new File(indexRoot, "write.lock").exists()) {
            new File(indexRoot, "write.lock").delete();
        }
        // The writer works on the freshly created _index folder, using the same analyser that
        // Indexer provides for normal indexing.
        IndexWriter writer = new IndexWriter(FSDirectory.getDirectory(indexRoot), true, Indexer.getAnalyser());
        for (File file : childs) {
            System.out.println("Recovering " + file.getName());
            Store.ReadResult rd = new Store.ReadResult();
            try {
                // Each .meta file yields an id and its index entries; one unreadable file stops
                // the whole run with a RuntimeException.
                Store.readMetas(file, rd);
                writer.addDocument(Indexer.toDocumentFromZIndexes(rd.id, rd.indexes));
            } catch (Exception e) {
                System.out.println("Can't read metadata: " + file.toString());
                throw new RuntimeException(e);
            }
        }
        System.out.println("Optimizing ....");
        // Merges the segments and waits for that to finish; close then also waits for pending
        // merges before returning.
        writer.optimize(true);
        writer.close(true);
    }

    /**
     * Print the help message.
     */
    public static void printHelp() {
        System.out.println("This utility rebuilds ZDB's indexes with the data present on disk.");
        System.out.println("Command line options are: ");
        System.out.println("\t-h \tPrint this help");
        System.out.println("\t-p path\tRecovery in the given path");
        System.out.println("\t-u \tRemove a running lock");
    }

    /**
     * Handle command line options.
     */
    static class GetOpt extends HashMap<String, String> {

        private static final long serialVersionUID = 1L;

        /**
         * Parses "-key value" pairs; a flag with no value, such as -h, is stored with a null value.
         */
        public GetOpt(String[] args) throws Exception {
            if (args == null) {
                return;
            }
            String key = null;
            for (int i = 0; i < args.length; i++) {
                String parsed = args[i];
                if (parsed.startsWith("-")) {
                    // Every dash is removed, not only the leading one, so "--path" becomes "path";
                    // lowercasing makes -P and -p the same option.
                    key = parsed.replaceAll("-", "");
                    // A flag followed directly by another flag keeps this null value; a plain word
                    // that comes next overwrites it.
                    put(key.toLowerCase(), null);
                } else {
                    if (key == null) {
                        throw new Exception("Invalid command line arguments. Use -optionName value, -h for valid commands");
                    }
                    put(key.toLowerCase(), parsed);
                    // Clearing the key means each option takes at most one value, so "-p a b"
                    // fails on "b".
                    key = null;
                }
            }
        }
    }
}
