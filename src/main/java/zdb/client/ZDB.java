package zdb.client;

import org.apache.lucene.util.Version;

public abstract class ZDB {

    static public Version defaultLuceneVersion = Version.LUCENE_29;

    static public Bucket getBucket(String name) {
        if (name.startsWith("http://")) {
            throw new UnsupportedOperationException("Not supported yet.");
        } else {
            return new DirectBucket(name);
        }
    }
}
