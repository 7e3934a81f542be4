/*
 * Carries a stored item between a client and a bucket: an id, a MIME type, a list of index entries
 * and the body as a stream. Content to save goes in writeIs, built from a string as UTF-8 or taken
 * from a caller's stream. Content read from a bucket comes through readIs, which a
 * DocumentObserver opens on first read and closes on release. serializeIndexes turns the index
 * entries into the text lines a bucket hands to its store.
 */
package zdb.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import zdb.exceptions.UnexpectedException;

public class Document {

    static public interface DocumentObserver {

        public void onClose();

        public void onRead();
    }

    static public class Index {

        public Index(String name, String value, boolean stored, boolean indexed, boolean fulltext, boolean exact) {
            this.name = name;
            // Newlines become spaces so that each entry stays on one line when serialized.
            this.value = value.replace("\n", " ");
            this.stored = stored;
            this.indexed = indexed;
            this.fulltext = fulltext;
            this.exact = exact;
        }

        /**
         * All flags stay false with this constructor.
         */
        public Index(String name, String value) {
            this.name = name;
            this.value = value.replace("\n", " ");
        }

        public Index(String name, String value, zdb.client.annotations.Index options) {
            this.name = name;
            this.value = value.replace("\n", " ");
            this.indexed = options.indexed();
            this.stored = options.stored();
            this.fulltext = options.fulltext();
            this.exact = options.exact();
        }
        public String name;
        public String value;
        public boolean stored;
        public boolean indexed;
        public boolean exact;
        public boolean fulltext;
    }

    public String id;
    public String mimeType;
    public List<Index> indexes = new ArrayList<Index>();
    /**
     * Body to upload; release closes and clears it.
     */
    InputStream writeIs;
    /**
     * Body being read, opened through the observer on first access.
     */
    InputStream readIs;
    DocumentObserver documentObserver;
    public long size;
    /**
     * Set from the search hit by a bucket query; it stays zero for a document fetched directly.
     */
    public float score;

    protected Document() {
    }

    public Document(String id, String mimeType) {
        this.id = id;
        this.mimeType = mimeType;
    }

    public Document(String id, String mimeType, String content) {
        this(id, mimeType);
        setContent(content);
    }

    public Document(String id, String mimeType, InputStream content) {
        this(id, mimeType);
        this.writeIs = content;
    }

    public void setContent(String content) {
        try {
            // Encodes as UTF-8, the same charset content() uses when decoding.
            this.writeIs = new ByteArrayInputStream(content.getBytes("utf-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new UnexpectedException("Invalid encoding", ex);
        }
    }

    public Index getIndex(String name) {
        // Returns the first entry with that name, or null when none has it; addIndex does not
        // prevent duplicates.
        for (Index index : indexes) {
            if (index.name.equals(name)) {
                return index;
            }
        }
        return null;
    }

    /**
     * Release the resources this document uses.
     */
    public void release() {
        // If it is an uploading document then release the uploading resource.
        if (writeIs != null) {
            try {
                writeIs.close();
                writeIs = null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The observer is dropped after one onClose, so calling release twice closes the read side
        // only once.
        if (documentObserver != null) {
            documentObserver.onClose();
            documentObserver = null;
        }
    }

    public InputStream rawContent() {
        if (documentObserver != null) {
            // Gives the observer a chance to open readIs; without an observer this returns
            // whatever readIs holds, possibly null.
            documentObserver.onRead();
        }
        return readIs;
    }

    public String content() throws IOException {
        try {
            if (documentObserver != null) {
                documentObserver.onRead();
            }
            // size is the stored byte count; it is cast to int, and a single read fills a buffer
            // of that length.
            byte[] data = new byte[(int) size];
            readIs.read(data, 0, (int) size);
            return new String(data, "utf-8");
        } finally {
            // The document is released even when reading fails, so its content can be read only
            // once.
            release();
        }
    }

    public void addIndex(String name, boolean stored, boolean indexed, boolean fulltext, boolean exact, String value) {
        Index index = new Index(name, value, stored, indexed, fulltext, exact);
        indexes.add(index);
    }

    public void addIndex(Index docIndex) {
        indexes.add(docIndex);
    }

    protected List<String> serializeIndexes() {
        List<String> result = new ArrayList();
        for (Index index : indexes) {
            StringBuilder stringBuilder = new StringBuilder();
            if (index.indexed) {
                stringBuilder.append("INDEXED;");
            }
            if (index.stored) {
                stringBuilder.append("STORED;");
            }
            if (index.fulltext) {
                stringBuilder.append("FULLTEXT;");
            }
            if (index.exact) {
                stringBuilder.append("EXACT;");
            }
            stringBuilder.append(index.name);
            stringBuilder.append("=");
            // Line breaks are stripped again here, since the fields are public and may have
            // changed after construction.
            stringBuilder.append(index.value.replaceAll("\n", "").replaceAll("\r", ""));
            result.add(stringBuilder.toString());
        }
        return result;
    }
}
