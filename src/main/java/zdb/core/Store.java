/*
 * Keeps documents as files under one data directory: each bucket is a subdirectory, and each
 * document is a pair of files, id.content with the raw bytes and id.meta with the mime type, the
 * id and one line per index entry. save, read and delete resolve the bucket through getBucket,
 * which throws until init has run, and take a per-document read-write lock from getLock keyed by
 * "bucket/id". Writes and deletes keep the bucket's Lucene index in step through Indexer, and
 * search, count and fetchAllIndexes query that index. read returns with its read lock still held
 * inside the ReadResult, and the caller must release it.
 */
package zdb.core;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

import zdb.exceptions.BucketDoesNotExistException;
import zdb.exceptions.DocumentDoesNotExistException;
import zdb.exceptions.LockedException;
import zdb.exceptions.UnexpectedException;
import zdb.exceptions.ZDBException;

/**
 * The Document store
 */
public class Store {

    static Logger logger = Logger.getLogger("zdb");
    /**
     * Root directory from init; every bucket path must resolve inside it.
     */
    static File data;
    /**
     * getBucket refuses all calls until init sets this.
     */
    static boolean started;
    /**
     * The first character may be anything but '_', and the rest only letters, digits, '-', '_' and
     * '%'; save and delete check this only by assert.
     */
    static Pattern validID = Pattern.compile("^[^_][-_%0-9a-zA-Z]*$");
    /**
     * As for ids, but '/' is allowed, so a bucket name can be a nested path.
     */
    static Pattern validBucket = Pattern.compile("^[^_][-_%/0-9a-zA-Z]*$");

    /**
     * Init the store
     *
     * @param data The data directory
     */
    public static boolean init(final File data) {
        // A failed mkdirs is only logged; init still marks the store started and returns true.
        if (!data.exists()) {
            logger.info("Creating datastore at " + data.getAbsolutePath());
            if (!data.mkdirs()) {
                logger.error("Cannot init datastore at " + data.getAbsolutePath());
            }
        }
        Store.data = data;
        started = true;
        return true;
    }

    /**
     * Save a document in the store
     * If data is null, save only the metas of the document
     *
     * @param bucket The target bucket.
     * @param id The document id.
     * @param data The document content. If null, only document metas are saved
     * @param mimeType The document mimeType.
     * @param indexes The document indexes.
     */
    public static void save(final String bucket, final String id, final InputStream data, final String mimeType, final List<String> indexes) {
        assert validID.matcher(id).matches();
        final File bucketDir = getBucket(bucket);
        final File content = new File(bucketDir, id + ".content");
        final File meta = new File(bucketDir, id + ".meta");
        // Canonical paths catch ids that leave the bucket, such as "../x", whose x.content would
        // land in the bucket's parent.
        if(!isInside(bucketDir, content) || !isInside(bucketDir, meta)) {
            throw new IllegalArgumentException("invalid document id");
        }
        // The meta file decides new versus update: with an existing meta, null data rewrites only
        // the meta and the index and keeps the old content.
        if(!meta.exists() && data == null) {
            throw new IllegalArgumentException("data can not be null if not an update");
        }
        // Built before locking, in the order readMime and readMetas expect: the mime line, the id
        // line, then each index string verbatim.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            final byte[] breakLine = System.getProperty("line.separator").getBytes("utf-8");
            // A null mimeType or indexes throws NullPointerException here, before any lock or
            // write, since only IOException is caught.
            baos.write(mimeType.getBytes("utf-8"));
            baos.write(breakLine);
            baos.write(id.getBytes("utf-8"));
            baos.write(breakLine);
            // An entry such as "INDEXED;FULLTEXT;title=Hello" is written as is; its flags, name
            // and value are parsed back on read.
            for (final String index : indexes) {
                baos.write(index.getBytes("utf-8"));
                baos.write(breakLine);
            }
        } catch (final IOException e) {
        }
        final byte[] metaData = baos.toByteArray();
        // The write lock shuts out other writers of this id and any reader still holding a
        // ReadResult for it.
        final Lock lock = getLock(bucket, id).writeLock();
        try {
            // Waits at most one second; the inner try begins only once the lock is held, so its
            // finally unlocks only a lock that was taken.
            if(!lock.tryLock(1, TimeUnit.SECONDS)) {
                throw new LockedException();
            }
            try {
                // The index is written first, then the content, then the meta; an exception part
                // way does not undo the earlier steps.
                final Document document = Indexer.toDocument(id, indexes);
                Indexer.storeToIndex(bucketDir, id, document);
                if(data != null) {
                    // Copies in 100 KiB chunks until the stream ends, replacing any older content.
                    final byte[] buffer = new byte[100 * 1024];
                    int read = -1;
                    FileOutputStream fos = new FileOutputStream(content);
                    try {
                        while ((read = data.read(buffer)) > 0) {
                            fos.write(buffer, 0, read);
                        }
                    } finally {
                        fos.close();
                    }
                }
                
                FileOutputStream fos = new FileOutputStream(meta);
                try {
                    fos.write(metaData);
                } finally {
                    fos.close();
                }
                // The caller's stream is closed only after both files are written.
                if(data != null) {
                    data.close();
                }
            } catch (final ZDBException e) {
                throw e;
            } catch (final Exception e) {
                throw new UnexpectedException("Cannot write", e);
            } finally {
                lock.unlock();
            }
        } catch(final InterruptedException e) {
            throw new UnexpectedException("Thread was interrupted while whaiting write lock", e);
        }
    }

    /**
     * Check if a document exists in the store.
     *
     * @param bucket The target bucket.
     * @param id The document id.
     * @return true if the document exist.
     */
    public static boolean exists(final String bucket, final String id) {
        // Checks only the content file; an id resolving outside the bucket gives false rather than
        // an exception.
        final File bucketDir = getBucket(bucket);
        final File content = new File(bucketDir, id + ".content");
        return isInside(bucketDir, content) && content.exists();
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the added separator keeps "/d/b" from
     * matching "/d/b2/x.content". A path that cannot be resolved counts as outside.
     */
    private static boolean isInside(final File base, final File file) {
        try {
            final String basePath = base.getCanonicalPath();
            final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Retrieve a Document stored in the store.
     *
     * @param bucket
     * @param id
     * @param metas if true, the indexes are read from the metas too.
     * @return The document
     */
    public static ReadResult read(final String bucket, final String id, final boolean metas) {
        final File bucketDir = getBucket(bucket);
        final File content = new File(bucketDir, id + ".content");
        final File meta = new File(bucketDir, id + ".meta");
        if (!isInside(bucketDir, content) || !isInside(bucketDir, meta)) {
            throw new DocumentDoesNotExistException(bucket, id);
        }
        // A document missing either file counts as missing.
        if (meta.exists() && content.exists()) {
            // Readers of one id share this lock; save and delete wait for all of them.
            final Lock lock = getLock(bucket, id).readLock();
            try {
                if(!lock.tryLock(1, TimeUnit.SECONDS)) {
                    throw new LockedException();
                }
                try {
                    // On success the lock stays held inside the result until the caller calls
                    // release.
                    final ReadResult result = new ReadResult();
                    result.id = id;
                    result.lock = lock;
                    // Without metas only the first line, the mime type, is read.
                    if (!metas) {
                        result.mimeType = readMime(meta);
                    } else {
                        Store.readMetas(meta, result);
                    }
                    result.size = content.length();
                    result.file = content;
                    return result;
                } catch (final Exception e) {
                    lock.unlock();
                    throw new UnexpectedException("Cannot read", e);
                }
            } catch (final InterruptedException e) {
                throw new UnexpectedException("Thread was interrupted while waiting write lock", e);
            }
        } else {
            throw new DocumentDoesNotExistException(bucket, id);
        }
    }

    /**
     * Reads the layout written by save; the id line overwrites result.id. Each line is split on
     * its first '=' only, so values may contain '='. The flags are every ';' part except the last,
     * which is the name. A line without '=' throws ArrayIndexOutOfBoundsException on kv[1]; the
     * file is closed all the same.
     */
    public static void readMetas(final File meta, final ReadResult result) throws Exception {
        result.indexes = new ArrayList();
        final BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(meta), "utf-8"));
        try {
            // A file shorter than two lines leaves null in these fields.
            result.mimeType = rd.readLine();
            result.id = rd.readLine();
            while (true) {
                final String tmp = rd.readLine();
                if (tmp == null) {
                    break;
                }
                // Example: "INDEXED;FULLTEXT;title=a=b" gives flags INDEXED and FULLTEXT, name
                // "title" and value "a=b".
                final String[] kv = tmp.split("=", 2);
                final String[] metas = kv[0].split(";");
                boolean indexed = false;
                boolean stored = false;
                boolean fulltext = false;
                boolean exact = false;
                // Unknown flags are ignored, and a line with no ';' has no flags at all.
                for (int i = 0; i < metas.length - 1; i++) {
                    if (metas[i].equals("INDEXED")) {
                        indexed = true;
                    } else if (metas[i].equals("STORED")) {
                        stored = true;
                    } else if (metas[i].equals("FULLTEXT")) {
                        fulltext = true;
                    } else if (metas[i].equals("EXACT")) {
                        exact = true;
                    }
                }
                final zdb.client.Document.Index index = new zdb.client.Document.Index(metas[metas.length - 1], kv[1], stored, indexed, fulltext, exact);
                result.indexes.add(index);
            }
        } finally {
            rd.close();
        }
    }

    /**
     * Collects bytes up to the first '\n' (10) or end of file, then decodes them as UTF-8
     * together, so multibyte characters stay whole; an empty file gives "".
     */
    private static String readMime(final File meta) throws Exception {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final FileInputStream fis = new FileInputStream(meta);
        int read = 0;
        while((read = fis.read()) != -1) {
            if(read == 10) {
                break;
            }
            baos.write(read);
        }
        final String result = new String(baos.toByteArray(), "utf-8");
        fis.close();
        return result;
    }

    /**
     * Delete a document from the store.
     *
     * @param bucket
     * @param id
     */
    public static void delete(final String bucket, final String id) {
        assert validID.matcher(id).matches();
        final File bucketDir = getBucket(bucket);
        final File content = new File(bucketDir, id + ".content");
        final File meta = new File(bucketDir, id + ".meta");
        if(!isInside(bucketDir, content) || !isInside(bucketDir, meta)) {
            throw new DocumentDoesNotExistException(bucket, id);
        }
        final Lock lock = getLock(bucket, id).writeLock();
        try {
            if(!lock.tryLock(1, TimeUnit.SECONDS)) {
                throw new LockedException();
            }
            try {
                // This is checked under the lock by the meta file, so a second delete that gets
                // the lock after the first throws DocumentDoesNotExistException.
                if(!meta.exists()) {
                    throw new DocumentDoesNotExistException(bucket, id);
                }
                // The files go first, then Indexer drops the _docID entry, commits and refreshes
                // the searcher.
                meta.delete();
                content.delete();
                Indexer.deleteFromIndex(bucketDir, id);
            } catch (final ZDBException e) {
                throw e;
            } catch (final Exception e) {
                throw new UnexpectedException("Cannot write", e);
            } finally {
                lock.unlock();
            }
        } catch(final InterruptedException e) {
            throw new UnexpectedException("Thread was interrupted while waiting write lock", e);
        }
    }

    /**
     * The document read result.
     */
    public static class ReadResult {
        /**
         * The document content file.
         */
        public File file;
        /**
         * The document ID
         */
        public String id;
        /**
         * The document mimeType
         */
        public String mimeType;
        /**
         * The document content size
         */
        public long size;
        /**
         * The metas content.
         */
        public List<zdb.client.Document.Index> indexes;
        /**
         * Holds the read lock set by read. ReentrantReadWriteLock throws
         * IllegalMonitorStateException when a thread that does not hold the lock unlocks it, so
         * release must run once, on the thread that called read.
         */
        Lock lock;

        /**
         * Release the lock associated with this document.
         */
        public void release() {
            lock.unlock();
        }

        /**
         * Returns document id, mimeType and size
         */
        @Override
        public String toString() {
            final StringBuilder res = new StringBuilder();
            res.append("ID : " + id);
            res.append("\nMIME : " + mimeType);
            res.append("\nSIZE : " + size);
            return res.toString();
        }
    }

    /**
     * One hit: the stored Lucene document, its score and any fields named in retrieve.
     */
    public static class QueryResult {
        public org.apache.lucene.document.Document luceneDocument;
        public float score;
        public List<zdb.client.Document.Index> indexes = new ArrayList();

        /**
         * Indexer stores _docID on every document, so this is the id given to save.
         */
        public String docID() {
            return luceneDocument.get("_docID"); //NOI18N
        }
    }

    /**
     * With 25 hits, offset 20 and limit 10 give hits 20 to 24; offset 25 gives none, and offset 26
     * returns early. A null sort fails inside Indexer.search.
     */
    public static List<QueryResult> search(final String bucket, final Query query, final Sort sort, final int offset, final int limit, final String retrieve) {
        try {
            final List<QueryResult> results = new ArrayList();
            final File bucketDir = getBucket(bucket);
            // Hits load from the searcher as they are read, so a store must not close it meanwhile.
            synchronized (Indexer.class) {
                final Hits hits = Indexer.search(bucketDir, query, sort);
                if (hits == null) {
                    return results;
                }
                final int l = hits.length();
                if (offset > l) {
                    return results;
                }
                final List<String> indexes = new ArrayList();
                if(retrieve != null) {
                    // retrieve is a comma-separated list of field names, trimmed, e.g. "title,
                    // author"; a name that a hit lacks gets a null value.
                    final String[] tmp = retrieve.split(",");
                    for(int i = 0; i < tmp.length; i++) {
                        indexes.add(tmp[i].trim());
                    }
                }
                for (int i = offset; i < (offset + limit > l ? l : offset + limit); i++) {
                    final QueryResult qresult = new QueryResult();
                    qresult.luceneDocument = hits.doc(i);
                    qresult.score = hits.score(i);
                    for(final String index : indexes) {
                        qresult.indexes.add(new zdb.client.Document.Index(index, hits.doc(i).get(index)));
                    }
                    results.add(qresult);
                }
                return results;
            }
        } catch (final Exception e) {
            // Every failure here, an unknown bucket included, becomes this UnexpectedException.
            throw new UnexpectedException("Corrupted index", e);
        }
    }

    /**
     * An unknown bucket throws from getBucket, and nothing here wraps that exception.
     */
    public static int count(final String bucket, final Query query) {
        final File bucketDir = getBucket(bucket);
        // Only the hit count is used, so the order does not matter. A bucket without an index
        // counts 0.
        final Hits hits = Indexer.search(bucketDir, query, Sort.INDEXORDER);
        return hits == null? 0 : hits.length();
    }

    public static void createBucket(final String name) {
	// An existing bucket, cached or on disk, makes this a no-op; other exceptions from getBucket
	// pass through.
	try{
	    Store.getBucket(name);
	}catch(BucketDoesNotExistException e) {
        assert validBucket.matcher(name).matches();
        File bucketFile = new File(data, name);
        if(!isInside(data, bucketFile)) {
            throw new UnexpectedException("Cannot create bucket", e);
        }
        // mkdirs creates missing parents too, and returns false if the directory cannot be made or
        // already exists by then.
        if(bucketFile.mkdirs()){
            // Opening the writer creates the bucket's _index directory at once, before the bucket
            // is cached.
            Indexer.initialize(bucketFile);
	        buckets.put(name,bucketFile);
	    }else{
            throw new UnexpectedException("Cannot create bucket", e);
        }
    }}
    
    /**
     * KeywordAnalyzer keeps the id as one term, matching the untokenized _docID field. The result
     * includes _docID itself, and is empty when no document has that id. Every field is reported
     * as stored, since hit documents carry only stored fields.
     */
    public static List<zdb.client.Document.Index> fetchAllIndexes(final String bucket, final String id) {
        final List<zdb.client.Document.Index> indexes = new ArrayList();
        try {
            // Query syntax in the id can raise ParseException, which becomes a RuntimeException
            // below.
            final Query q = new QueryParser("", new KeywordAnalyzer()).parse("_docID:" + id);
            final org.apache.lucene.document.Document doc = Indexer.searchOne(Store.getBucket(bucket), q);
            if(doc == null) {
                return indexes;
            }
            final List<Field> fields = doc.getFields();
            for(final Field field : fields) {
                final zdb.client.Document.Index index = new zdb.client.Document.Index(field.name(), field.stringValue());
                index.indexed = field.isIndexed();
                index.stored = true;
                indexes.add(index);
            }
        } catch (final ParseException e) {
            throw new RuntimeException(e);
        }
        return indexes;
    }

    static File getBucket(final String bucket) {
        if(!Store.started) {
            throw new UnexpectedException("ZDB not started");
        }
        if(Store.buckets.containsKey(bucket)) {
            return Store.buckets.get(bucket);
        }
        // A failed lookup is not cached, so a bucket created later is found on the next call;
        // cached names are returned without checking the disk.
        final File bucketDir = new File(data, bucket);
        if(!isInside(data, bucketDir)) {
            throw new BucketDoesNotExistException(bucket);
        }
        if(!bucketDir.exists() || !bucketDir.isDirectory()) {
            throw new BucketDoesNotExistException(bucket);
        }
        buckets.put(bucket, bucketDir);
        return bucketDir;
    }
    
    /**
     * Shared by getBucket and createBucket; no Store method removes entries.
     */
    static Map<String, File> buckets = new ConcurrentHashMap();

    static ReadWriteLock getLock(final String bucket, final String id) {
        final String lockId = bucket + "/" + id;
        // Fast path first; the second check under Store's monitor keeps two threads from creating
        // different locks for one key.
        if(Store.locks.containsKey(lockId)) {
            return Store.locks.get(lockId);
        }
        synchronized(Store.class) {
            if(Store.locks.containsKey(lockId)) {
                return Store.locks.get(lockId);
            }
            final ReadWriteLock lock = new ReentrantReadWriteLock();
            Store.locks.put(lockId, lock);
            return lock;
        }
    }

    /**
     * Keyed by the bucket name as passed plus the id; it holds one entry per key ever locked, and
     * Store never removes one.
     */
    static Map<String, ReadWriteLock> locks = new ConcurrentHashMap();
}
