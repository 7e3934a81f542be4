/*
 * Bucket backed by the local Store: each call passes the bucket name to a static Store operation.
 * Reads are lazy. get returns a Document whose observer opens the stored file only when content is
 * first requested, and frees the store's read result when the document is released. Queries get
 * hit ids and scores from Store.search and then load each hit through get.
 */
package zdb.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.Query;

import zdb.core.LocalInputStream;
import zdb.core.Store;
import zdb.exceptions.UnexpectedException;

public class DirectBucket extends Bucket {

    public String name;

    public DirectBucket(String name) {
        this.name = name;
        // The bucket is created in the store as soon as this client object is constructed.
        Store.createBucket(name);
    }

    @Override
    public Document get(String id, boolean allIndexes) {
        final Store.ReadResult readResult = Store.read(this.name, id, allIndexes);
        final Document document = new Document();
        document.id = readResult.id;
        document.mimeType = readResult.mimeType;
        document.size = readResult.size;
        document.indexes = readResult.indexes;
        // The observer ties the document's lifetime to the store's read result, so callers must
        // release the document (content() does this) to free it.
        document.documentObserver = new Document.DocumentObserver() {

            @Override
            public void onClose() {
                try {
                    if (document.readIs != null) {
                        document.readIs.close();
                    }
                } catch (IOException e) {
                    throw new UnexpectedException("Can't close", e);
                }
                readResult.release();
            }

            @Override
            public void onRead() {
                // Opens the file at most once; later reads reuse the same stream.
                if (document.readIs != null) {
                    return;
                }
                document.readIs = new LocalInputStream(readResult.file);
            }
        };
        return document;
    }

    @Override
    public void put(Document document) {
        if (document.id == null) {
            throw new RuntimeException("ID must be set");
        }
        if (document.mimeType == null) {
            throw new RuntimeException("mimeType must be set");
        }
        // The raw upload stream and the index lines from serializeIndexes are handed to the store
        // together.
        Store.save(name, document.id, document.writeIs, document.mimeType, document.serializeIndexes());
    }

    @Override
    public void delete(String id) {
        Store.delete(name, id);
    }

    @Override
    public Bucket.DocumentQuery search(final Query query) {
        return new DirectDocumentQuery(this, query);
    }


    static public class DirectDocumentQuery extends Bucket.DocumentQuery {

        public DirectDocumentQuery(DirectBucket bucket, Query query) {
            super(bucket, query);
        }

        @Override
        public List<Document> all(String fields) {
            return page(0, Integer.MAX_VALUE, fields);
        }

        @Override
        public List<Document> page(int page, int size, String fields) {
            List<Document> result = new ArrayList<Document>();
            List<Store.QueryResult> search = Store.search(((DirectBucket) bucket).name, query, this.getSort(), page, size, fields);
            for(Store.QueryResult queryResult : search) {
                // Each hit costs a full read with all indexes loaded; the search score is then
                // copied onto the document.
                Document doc = ((DirectBucket) bucket).get(queryResult.docID(), true);
                if(doc != null) { doc.score = queryResult.score; }
                result.add(doc);
            }
            return result;
        }

        @Override
        public Document one(String fields) {
            // A page of size one starting at page zero, so the ordering set by orderBy decides
            // which hit comes first.
            List<Document> result = page(0, 1, fields);
            if (result.size() == 0) {
                return null;
            }
            return result.get(0);
        }

        @Override
        public int count() {
            // Counts through the store without sorting or loading any document.
            return Store.count(((DirectBucket) bucket).name, query);
        }

        @Override
        public List<String> ids() {
            List<String> result = new ArrayList<String>();
            // The ids come from the index alone, so no document is loaded or left locked.
            List<Store.QueryResult> search = Store.search(((DirectBucket) bucket).name, query, this.getSort(), 0, Integer.MAX_VALUE, null);
            for(Store.QueryResult queryResult : search) {
                result.add(queryResult.docID());
            }
            return result;        
        }

    }

    @Override
    public boolean exists(String id) {
        return Store.exists(this.name, id);
    }

}
