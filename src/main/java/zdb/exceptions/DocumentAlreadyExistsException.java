/*
 * Unchecked error for a document id already present in a bucket; both values stay readable as
 * public fields.
 */
package zdb.exceptions;

public class DocumentAlreadyExistsException extends ZDBException {
    
    public String bucket;
    public String id;

    public DocumentAlreadyExistsException(String bucket, String id) {

        super("Document " + id + " already exists in bucket " + bucket);

        this.bucket = bucket;
        this.id = id;
    }
}
