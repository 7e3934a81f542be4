package zdb.client;

public abstract class ZDB {

    static public Bucket getBucket(String name) {
        if (name.startsWith("http://")) {
            throw new UnsupportedOperationException("Not supported yet.");
        } else {
            return new DirectBucket(name);
        }
    }
}
