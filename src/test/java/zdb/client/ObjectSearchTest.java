/*
 * Stores three Person objects and one Pet in the same bucket, then searches by class alone, by
 * query string plus class, and by a Lucene Query plus class. The class given limits the hits to
 * objects of that type, so "Rex Smith" matches the query but is counted only in the Pet search.
 * put fills in each object's id, which get then uses to read the object back.
 */
package zdb.client;

import static org.junit.Assert.*;

import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zdb.client.annotations.ID;
import zdb.client.annotations.Index;
import zdb.core.Store;

public class ObjectSearchTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @zdb.client.annotations.Document
    public static class Person {
        @ID
        public String id;
        @Index(fulltext = true)
        public String name;
        /**
         * A non-fulltext int index serves as the sort key for orderBy("age").
         */
        @Index
        public int age;
    }

    /**
     * Pet names its stored type explicitly, while Person's type comes from the default of the
     * annotation.
     */
    @zdb.client.annotations.Document(type = "Pet")
    public static class Pet {
        @ID
        public String id;
        @Index(fulltext = true)
        public String name;
    }

    static Bucket bucket;

    @BeforeClass
    public static void fill() {
        Store.init(tmp.getRoot());
        bucket = ZDB.getBucket("objectsearch");
        String[] names = {"Ann Smith", "Bob Smith", "Cid Jones"};
        int[] ages = {41, 7, 30};
        for (int i = 0; i < names.length; i++) {
            Person person = new Person();
            person.name = names[i];
            person.age = ages[i];
            bucket.put(person);
        }
        Pet pet = new Pet();
        pet.name = "Rex Smith";
        bucket.put(pet);
    }

    /**
     * Joins the first letter of each name in hit order, so Bob, Cid, Ann gives "BCA".
     */
    static String names(List<Person> persons) {
        StringBuilder names = new StringBuilder();
        for (Person person : persons) {
            names.append(person.name.charAt(0));
        }
        return names.toString();
    }

    @Test
    public void findsObjectsOfTheAskedType() throws Exception {
        assertEquals(3, bucket.search(Person.class).count());
        // Sorted by age 7, 30, 41, the order is Bob, Cid, Ann, which gives "BCA".
        assertEquals("BCA", names(bucket.search(Person.class).orderBy("age").all(null)));
        // The lowercase "smith" matches "Smith" because the name field is fulltext. Ann (41) and
        // Bob (7) are the Persons that match, sorted by age as "BA"; the Pet is left out.
        assertEquals("BA", names(bucket.search("name:smith", Person.class).orderBy("age").all(null)));
        assertEquals(1, bucket.search("name:smith", Pet.class).count());
        // A TermQuery is not analyzed, so it must use the lowercase token "jones" that indexing
        // produced from "Jones".
        TermQuery jones = new TermQuery(new Term("name", "jones"));
        Person cid = bucket.search(jones, Person.class).one(null);
        assertEquals(30, cid.age);
        assertEquals(cid.name, bucket.get(cid.id, Person.class).name);
        // one returns null when no object of the class matches.
        assertNull(bucket.search(jones, Pet.class).one(null));
    }
}
