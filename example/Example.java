import java.io.File;

import zdb.client.Bucket;
import zdb.client.ZDB;
import zdb.client.annotations.Document;
import zdb.client.annotations.ID;
import zdb.client.annotations.Index;
import zdb.core.Store;

/**
 * Stores each text given after the data folder and the query as a Note, then prints the notes that
 * the query finds. Usage: Example <data folder> <query, e.g. text:lucene> <text>...
 */
public class Example {

    @Document
    public static class Note {

        @ID
        public String id;
        @Index(fulltext = true)
        public String text;
    }

    public static void main(String[] args) throws Exception {
        // Store.init must run before ZDB.getBucket, or the bucket lookup fails with "ZDB not
        // started".
        Store.init(new File(args[0]));
        Bucket bucket = ZDB.getBucket("notes");
        // args[0] is the data folder and args[1] the query, so the texts to store start at index
        // 2.
        for (int i = 2; i < args.length; i++) {
            Note note = new Note();
            note.text = args[i];
            bucket.put(note);
            // The note has no id until put assigns one.
            System.out.println("Stored " + note.id + ": " + note.text);
        }
        for (Note note : bucket.search(args[1], Note.class).all(null)) {
            System.out.println("Found " + note.id + ": " + note.text);
        }
        System.out.println("Notes in the bucket: " + bucket.search(Note.class).count());
    }
}
