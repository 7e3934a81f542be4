package zdb.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Hit;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.store.FSDirectory;

import zdb.client.Document;
import zdb.exceptions.UnexpectedException;
import zdb.utils.LuceneUtils;

/**
 * Keeps one IndexWriter and one IndexSearcher per bucket directory, in static maps shared by every
 * caller. The index files live under bucket/_index.
 */
public class Indexer {
    
    private static Map<File, IndexWriter> writers = new ConcurrentHashMap();
    private static Map<File, IndexSearcher> searchers = new ConcurrentHashMap();
    private static Map<File, Long> writerStats = new ConcurrentHashMap();
    /**
     * Count of stores after which the writer is optimized on its next fetch, set with
     * zdb.optimize. With the default 1000, the fetch after the 1001st store optimizes and resets
     * the count to 0.
     */
    private static long OPTIMIZE_THRESHOLD = Long.parseLong(System.getProperty("zdb.optimize", "1000"));
    /**
     * Must name an Analyzer subclass with a public constructor taking a Lucene Version, or none.
     */
    private static String ANALYSER_CLASS = System.getProperty("zdb.analyser.class", "org.apache.lucene.analysis.standard.StandardAnalyzer");
    
    /**
     * A new analyzer instance is built on each call, with ZDB.defaultLuceneVersion when the class
     * takes a Version. A missing class comes out as an UnexpectedException, a failed constructor
     * as a RuntimeException.
     */
    public static Analyzer getAnalyser() {
        return LuceneUtils.instanciateDefaultVersionAnalyzer(ANALYSER_CLASS);
    }

    private static IndexWriter getIndexWriterForBucket(File bucket) {
        try {
            if(!writers.containsKey(bucket)) {
                synchronized(Indexer.class) {
                    if(!writers.containsKey(bucket)) {
                        final File indexRoot = new File(bucket, "_index");
                        if(!indexRoot.exists()) {
                            indexRoot.mkdirs();
                        }
                        // A write.lock already in the directory would stop the writer from
                        // opening, so it is removed first.
                        if(new File(indexRoot, "write.lock").exists()) {
                            new File(indexRoot, "write.lock").delete();
                        }
                        // Opened once per bucket and cached until shutdown.
                        final IndexWriter writer = new IndexWriter(FSDirectory.getDirectory(indexRoot), true, Indexer.getAnalyser());
                        writers.put(bucket, writer);
                    }
                }
            }
            final IndexWriter wr = writers.get(bucket);
            // The optimize check runs on every writer fetch, so the store or delete that crosses
            // the threshold pays for the merge.
            final long count = Indexer.getStat(bucket);
            if(count > OPTIMIZE_THRESHOLD) {
                final long start = System.currentTimeMillis();
                wr.optimize(true);
                Indexer.writerStats.put(bucket, new Long(0));
                System.out.println("Optimized index " + bucket.getName() + " in " + (System.currentTimeMillis() - start) + " ms");
            }
            return wr;
        } catch(final Exception e) {
            throw new UnexpectedException("Cannot open index", e);
        }
    }
    
    /**
     * Creates a zero entry on first use, so the result is never null.
     */
    private static Long getStat(final File file) {
        if(!Indexer.writerStats.containsKey(file)) {
            Indexer.writerStats.put(file, new Long(0));
        }
        return Indexer.writerStats.get(file);
    }

    /**
     * forceRefresh opens a new searcher so searches see the latest committed changes. The old
     * searcher is closed only after the new one is in the map, under the Indexer lock that
     * searches hold while they use it. Returns null while the bucket has no _index directory;
     * callers treat null as no hits.
     */
    private static IndexSearcher getIndexSearcherForBucket(final File bucket, final boolean forceRefresh) {
        try {
            if(!searchers.containsKey(bucket) || forceRefresh) {
                synchronized(Indexer.class) {
                    final IndexSearcher old = searchers.get(bucket);
                    final File indexRoot = new File(bucket, "_index");
                    if(indexRoot.exists()) {
                        final IndexSearcher indexSearcher = new IndexSearcher(FSDirectory.getDirectory(indexRoot));
                        searchers.put(bucket, indexSearcher);
                    }
                    if(old != null) {
                        old.close();
                    }
                }
            }
            return searchers.get(bucket);
        } catch(final Exception e) {
            throw new UnexpectedException("Cannot open index", e);
        }
    }

    /**
     * Parses "FLAG;FLAG;name=value". The name is the last ';' part before the first '=', and
     * everything after that '=' is the value. Example: "STORED;FULLTEXT;title=a=b" gives name
     * "title", value "a=b", with stored and fulltext set. Flags here are only ever set to true.
     * With assertions off, a string without '=' throws StringIndexOutOfBoundsException from
     * substring.
     */
    public static Document.Index parseIndex(final String indexString) {
        final int i = indexString.indexOf("=");
        assert i > 0 : "BAD Index key";
        final String declaration = indexString.substring(0, i);
        final String value = indexString.substring(i + 1);
        final String[] parts = declaration.split(";");
        final String key = parts[parts.length - 1];
        final Document.Index index = new Document.Index(key, value);
        for(final String part : parts) {
            if(part.equals("STORED")) {
                index.stored = true;
            }
            if(part.equals("INDEXED")) {
                index.indexed = true;
            }
            if(part.equals("FULLTEXT")) {
                index.fulltext = true;
            }
            if(part.equals("EXACT")) {
                index.exact = true;
            }
        }
        return index;
    }

    public static org.apache.lucene.document.Document toDocument(final String id, final List<String> indexes) {
        final List<Document.Index> zindexes = new ArrayList();
        for(final String indexInfos : indexes) {
            final Document.Index newindex = Indexer.parseIndex(indexInfos);
            zindexes.add(newindex);
        }
        return toDocumentFromZIndexes(id, zindexes);
    }
    
    /**
     * Every document gets a stored, untokenized _docID field, so it can be replaced or deleted by
     * an exact term. Entries that are not indexed add no field; .meta keeps them. Indexed entries
     * are always stored and are tokenized only when fulltext. The stored and exact flags do not
     * change the field.
     */
    public static org.apache.lucene.document.Document toDocumentFromZIndexes(final String id, final List<Document.Index> indexes) {
        final org.apache.lucene.document.Document luceneDoc = new org.apache.lucene.document.Document();
        luceneDoc.add(new Field("_docID", id, Field.Store.YES, Field.Index.UN_TOKENIZED));
        for(final Document.Index newindex : indexes) {
            if(newindex.indexed) {
                if(newindex.fulltext) {
                    luceneDoc.add(new Field(newindex.name, newindex.value, Field.Store.YES, Field.Index.TOKENIZED));
                } else {
                    luceneDoc.add(new Field(newindex.name, newindex.value, Field.Store.YES, Field.Index.UN_TOKENIZED));
                }
            }
        }
        return luceneDoc;
    }
    
    /**
     * Deleting by _docID before adding keeps at most one indexed copy per id. The commit and the
     * searcher refresh make the change visible to the next search.
     */
    public static void storeToIndex(final File bucket, final String id, final org.apache.lucene.document.Document document) throws Exception {
        final IndexWriter indexWriter = Indexer.getIndexWriterForBucket(bucket);
        indexWriter.deleteDocuments(new Term("_docID", id));
        indexWriter.addDocument(document);
        indexWriter.commit();
        synchronized(Indexer.class) {
            long opCount = Indexer.getStat(bucket);
            opCount++;
            Indexer.writerStats.put(bucket,  new Long(opCount));
        }
        Indexer.getIndexSearcherForBucket(bucket, true);
    }
    
    /**
     * Same visibility steps as storeToIndex, but the optimize count is not incremented.
     */
    public static void deleteFromIndex(final File bucket, final String id) throws Exception {
        final IndexWriter indexWriter = getIndexWriterForBucket(bucket);
        indexWriter.deleteDocuments(new Term("_docID", id));
        indexWriter.commit();
        Indexer.getIndexSearcherForBucket(bucket, true);
    }

    /**
     * Opening the writer creates bucket/_index, so searches find an index before the first store.
     */
    public static void initialize(final File bucket) {
        Indexer.getIndexWriterForBucket(bucket);
    }
    
    /**
     * Returns the top hit's document, or null when the bucket has no index or nothing matches.
     */
    public static synchronized org.apache.lucene.document.Document searchOne(final File bucket, final Query query) {
        try {
            final IndexSearcher searcher = getIndexSearcherForBucket(bucket, false);
            if(searcher == null) {
                return null;
            }
            final Hits hits = searcher.search(query);
            if(hits.length() == 0) {
                return null;
            }
            final Hit hit = (Hit)hits.iterator().next();
            return hit.getDocument();
        } catch (final IOException e) {
            throw new UnexpectedException("IO error", e);
        }
    }
    
    /**
     * A caller that reads the hits after this returns holds the Indexer lock meanwhile, so that a
     * store cannot close the searcher under it.
     */
    public static synchronized Hits search(final File bucket, final Query query, final Sort sort) {
        try {
            final IndexSearcher searcher = getIndexSearcherForBucket(bucket, false);
            if (searcher == null) {
                return null;
            }
            // Names come from the current reader, so sorting on a field that no document holds yet,
            // or on relevance or index order, which name no field, triggers the fallback below.
            final Collection<String> fields = searcher.getIndexReader().getFieldNames(IndexReader.FieldOption.ALL);
            final SortField[] sorts = sort.getSort();
            // Fall back to a plain relevance search, which keeps the scores, when a sort field is
            // unknown to the index
            for(final SortField sortField : sorts) {
                if(!fields.contains(sortField.getField())) {
                    return searcher.search(query);
                }
            }
            return searcher.search(query, null, sort);
        } catch (final IOException e) {
            throw new UnexpectedException("IO error", e);
        }
    }

    /**
     * Closes every cached writer and searcher; the maps keep their entries.
     */
    public static void shutdown() throws Exception {
        for(final IndexWriter writer : writers.values()) {
            writer.close();
        }
        for(final IndexSearcher searcher : searchers.values()) {
            searcher.close();
        }
    }

}
