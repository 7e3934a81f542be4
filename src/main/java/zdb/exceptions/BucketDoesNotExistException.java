/*
 * Unchecked error naming a bucket that does not exist, in its message and public field.
 */
package zdb.exceptions;

public class BucketDoesNotExistException extends ZDBException {
    
    public String bucket;

    public BucketDoesNotExistException(String bucket) {

        super("Bucket " + bucket + " does not exist");


        this.bucket = bucket;
    }
}
