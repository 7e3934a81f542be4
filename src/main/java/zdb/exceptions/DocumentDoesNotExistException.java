/*
 * Unchecked error for a document id not found in a bucket; both values stay readable as public
 * fields.
 */
package zdb.exceptions;

public class DocumentDoesNotExistException extends ZDBException {
    
    public String bucket;
    public String id;

    public DocumentDoesNotExistException(String bucket, String id) {

        super("Document " + id + " does not exist in bucket " + bucket);

        this.bucket = bucket;
        this.id = id;
    }
}
