/*
 * Client-side base for a document bucket: subclasses store, fetch, delete and search Documents,
 * while this class adds typed access that maps plain Java objects to and from Documents by
 * reflection over their annotations. An object becomes a Document whose content is JSON and whose
 * index entries come from its @Index fields and methods, plus a _type entry. ObjectQuery narrows
 * any query to that _type and converts each hit back with toObject. Reflection lookups are cached
 * per class in static concurrent maps shared by all buckets.
 */
package zdb.client;

import fr.bribelor.json.JSON;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;

import zdb.client.annotations.ID;
import zdb.client.annotations.Index;
import zdb.exceptions.UnexpectedException;
import zdb.exceptions.ZDBException;

public abstract class Bucket {

    /**
     * Query over a bucket's documents; the order fields are applied when the subclass builds its
     * Sort, and with none the hits come by relevance.
     */
    static public abstract class DocumentQuery {

        /**
         * The bucket the query runs against; ObjectQuery also uses it to convert hits back into
         * objects.
         */
        Bucket bucket;
        String[] orderBy = new String[0];
        Query query;

        public DocumentQuery(Bucket bucket, Query query) {
            this.query = query;
            this.bucket = bucket;
        }

        /**
         * Retrieve the ids of the matching documents.
         */
        public abstract List<String> ids();

        /**
         * Retrieve the matching documents *without* the document content, only with indexes.
         */
        public abstract List<Document> all(String fields);

        /**
         * Retrieve a range of the matching documents *without* the document content, only with indexes.
         */
        public abstract List<Document> page(int page, int size, String fields);

        /**
         * Retrieve the first matching document *without* the document content, only with indexes.
         */
        public abstract Document one(String fields);

        /**
         * Count hits.
         */
        public abstract int count();

        /**
         * Order by
         */
        public DocumentQuery orderBy(String... fields) {
            orderBy = fields;
            return this;
        }

        protected Sort getSort() {
            // With fields, hits are sorted by those field names in the order given, e.g.
            // orderBy("name", "age") sorts by name, then by age.
            return orderBy.length == 0 ? Sort.RELEVANCE : new Sort(orderBy);
        }

    }

    static public class ObjectQuery<T> {

        DocumentQuery documentQuery;
        Class<T> clazz;

        public ObjectQuery(Bucket bucket, Query query, Class<T> clazz) {
             BooleanQuery rq = new BooleanQuery();
              rq.add(query, BooleanClause.Occur.MUST);
              rq.add(new TermQuery(new Term("_type", getType(clazz))), BooleanClause.Occur.MUST);
            documentQuery = bucket.search(rq);
            this.clazz = clazz;
        }

        public List<T> all(String fields) {
            // Integer.MAX_VALUE as the page size means the first page holds every hit.
            return page(0, Integer.MAX_VALUE, fields);
        }

        public List<T> page(int page, int size, String fields) {
            List<T> result = new ArrayList<T>();
            for (Document document : documentQuery.page(page, size, fields)) {
                // Each hit is converted with toObject, which reads the document's content and then
                // releases it.
                result.add(documentQuery.bucket.toObject(document, clazz));
            }
            return result;
        }

        public T one(String fields) {
            Document document = documentQuery.one(fields);
            if (document == null) {
                return null;
            }
            return documentQuery.bucket.toObject(document, clazz);
        }

        public int count() {
            return documentQuery.count();
        }

        public ObjectQuery<T> orderBy(String... fields) {
            // DocumentQuery.orderBy returns the same object, so reassigning it keeps this wrapper
            // pointing at the ordered query.
            documentQuery = documentQuery.orderBy(fields);
            return this;
        }
    }

    public abstract boolean exists(String id);

    public abstract Document get(String id, boolean allIndexes);

    public abstract void put(Document document);

    public abstract void delete(String id);

    public abstract DocumentQuery search(Query query);

    public DocumentQuery search(String query) throws ParseException {
        // Terms without a field name are parsed against the empty default field, so queries need
        // to name their fields, e.g. "name:alice".
        Query q = new QueryParser(ZDB.defaultLuceneVersion, "", new StandardAnalyzer(ZDB.defaultLuceneVersion)).parse(query);
        return search(q);
    }

    public DocumentQuery search() {
        return search(new MatchAllDocsQuery());
    }

    public <T> T get(String id, Class<T> type) {
        // allIndexes is false here because toObject uses only the content and the id.
        Document document = get(id, false);
        if (document == null)
            return null;
        return toObject(document, type);
    }

    public <T> void put(Object object) {
        Document document = toDocument(object);
        put(document);
    }

    public void delete(Object object) {
        // The whole document, JSON included, is built only to learn the id; an object whose id is
        // null is given a new UUID before the delete.
        Document document = toDocument(object);
        delete(document.id);
    }

    public <T> ObjectQuery<T> search(Query query, Class<T> type) {
        return new ObjectQuery<T>(this, query, type);
    }

    public <T> ObjectQuery<T> search(String query, Class<T> type) throws ParseException {
        return search(query, type, new StandardAnalyzer(ZDB.defaultLuceneVersion));
    }

    public <T> ObjectQuery<T> search(String query, Class<T> type, Analyzer analyzer) throws ParseException {
        Query q = new QueryParser(ZDB.defaultLuceneVersion, "", analyzer).parse(query);
        return new ObjectQuery<T>(this, q, type);
    }

    public <T> ObjectQuery<T> search(Class<T> type) {
        return new ObjectQuery<T>(this, new MatchAllDocsQuery(), type);
    }

    // Cache

    private static Map<Class, String> types = new ConcurrentHashMap();
    /**
     * Misses are never cached: a ConcurrentHashMap cannot hold null, so a class without a matching
     * member is scanned again on every call.
     */
    private static Map<Class, Field> ids = new ConcurrentHashMap();
    private static Map<Class, Map<AccessibleObject, Index>> indexes = new ConcurrentHashMap();
    private static Map<Class, Method> fromJSONs = new ConcurrentHashMap();
    private static Map<Class, Method> toJSONs = new ConcurrentHashMap();

    static <T> String getType(Class<T> clazz) {
        if (!types.containsKey(clazz)) {
            zdb.client.annotations.Document doc = clazz.getAnnotation(zdb.client.annotations.Document.class);
            if (doc == null) {
                throw new ZDBException("The class " + clazz.getName() + " is not annotated with @Document");
            }
            String type = doc.type();
            // The default "_" means the type name is the class's simple name, e.g. Person for
            // a.b.Person.
            if (type.equals("_")) {
                type = clazz.getSimpleName();
            }
            types.put(clazz, type);
        }
        return types.get(clazz);
    }

    static <T> Field getID(Class<T> clazz) {
        if (!ids.containsKey(clazz)) {
            // Only fields declared by the class itself are scanned, not inherited ones; the first
            // String field carrying @ID wins.
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(ID.class) && field.getType().equals(String.class)) {
                    field.setAccessible(true);
                    ids.put(clazz, field);
                    break;
                }
            }
        }
        return ids.get(clazz);
    }

    static <T> Method getFromJSON(Class<T> clazz) {
        if (!fromJSONs.containsKey(clazz)) {
            for (Method method : clazz.getDeclaredMethods()) {
                // The hook must be a static fromJSON(String); when found, the class parses its own
                // JSON instead of the generic JSON mapper.
                if (method.getName().equals("fromJSON") && Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 1 && method.getParameterTypes()[0].equals(String.class)) {
                    method.setAccessible(true);
                    fromJSONs.put(clazz, method);
                    break;
                }
            }
        }
        return fromJSONs.get(clazz);
    }

    static <T> Method getToJSON(Class<T> clazz) {
        if (!toJSONs.containsKey(clazz)) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.getName().equals("toJSON") && method.getParameterTypes().length == 0 && method.getReturnType().equals(String.class)) {
                    method.setAccessible(true);
                    toJSONs.put(clazz, method);
                    break;
                }
            }
        }
        return toJSONs.get(clazz);
    }

    static <T> Map<AccessibleObject, Index> getIndexes(Class<T> clazz) {
        if (!indexes.containsKey(clazz)) {
            // Both methods and fields with @Index are collected; unlike the other caches, this map
            // is stored even when it is empty.
            Map<AccessibleObject, Index> result = new HashMap();
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Index.class)) {
                    method.setAccessible(true);
                    result.put(method, method.getAnnotation(Index.class));
                }
            }
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(Index.class)) {
                    field.setAccessible(true);
                    result.put(field, field.getAnnotation(Index.class));
                }
            }
            indexes.put(clazz, result);
        }
        return indexes.get(clazz);
    }

    /**
     * Transform a POJO into a Document.
     *
     * @param object the object class is required to have a field of the @ID(String) type
     * @result the Document.
     */
    public Document toDocument(Object object) {
        try {
            Document document = new Document();
            document.mimeType = "text/json";
            // Fails early with ZDBException when the class lacks @Document.
            String type = getType(object.getClass());

            // Get the Id

            Field idF = getID(object.getClass());
            assert idF != null;

            String id = (String) idF.get(object);
            // A new object gets a random UUID, written back into its field so the caller sees the
            // id that was stored.
            if (id == null) {
                id = UUID.randomUUID().toString();
                idF.set(object, id);
            }
            document.id = id;

            // Get the Json

            String json = null;

            Method toJSON = getToJSON(object.getClass());
            if (toJSON == null) {
                json = JSON.toJSON(object);
            } else {
                json = (String) toJSON.invoke(object);
            }

            // The JSON becomes the upload stream, UTF-8 encoded by setContent.
            document.setContent(json);

            // Type index

            document.addIndex("_type", true, true, false, true, type);

            // Indexes

            Map<AccessibleObject, Index> lindexes = getIndexes(object.getClass());

            // Each annotated field is read, and each annotated method is invoked with no
            // arguments, to get the value to index.
            for (AccessibleObject accessibleObject : lindexes.keySet()) {
                Object value = null;
                if (accessibleObject instanceof Field) {
                    value = ((Field) accessibleObject).get(object);
                }
                if (accessibleObject instanceof Method) {
                    value = ((Method) accessibleObject).invoke(object);
                }
                Index index = lindexes.get(accessibleObject);
                String name = index.name();
                if (name.equals("_")) {
                    if (accessibleObject instanceof Field) {
                        name = ((Field) accessibleObject).getName();
                    }
                    if (accessibleObject instanceof Method) {
                        name = ((Method) accessibleObject).getName();
                        // A getter name loses "get" and its next letter is lowercased:
                        // getFirstName gives firstName, while a method named just get keeps its
                        // name.
                        if (name.startsWith("get") && name.length() > 3) {
                            name = name.substring(3);
                            name = name.substring(0, 1).toLowerCase() + name.substring(1);
                        }
                    }
                }
                // Null values add no index entry.
                if (value != null) {
                    addIndexes(name, index, document, value);
                }
            }

            return document;
        } catch (IllegalAccessException e) {
            // Reflection failures are wrapped in the unchecked UnexpectedException.
            throw new UnexpectedException("OOps", e);
        } catch (InvocationTargetException e) {
            throw new UnexpectedException("OOps", e);
        }
    }

    public void addIndexes(String name, Index index, Document document, Object value) {
        // Arrays and collections are flattened recursively, each element becoming its own entry
        // under the same name; nested arrays such as int[][] are flattened too.
        if (value.getClass().isArray()) {
            // Read through Array, so a primitive array such as int[] gives its boxed values.
            for (int i = 0; i < Array.getLength(value); i++) {
                addIndexes(name, index, document, Array.get(value, i));
            }
        } else if (Collection.class.isAssignableFrom(value.getClass())) {
            Iterator ite = ((Collection) value).iterator();
            while (ite.hasNext()) {
                addIndexes(name, index, document, ite.next());
            }
        } else if (value instanceof Date) {
            // Dates are written as DateTools strings at millisecond resolution, which sort in time
            // order when compared as plain text.
            String valueToIndex = DateTools.dateToString((Date)value, DateTools.Resolution.MILLISECOND);
            document.addIndex(new Document.Index(name, valueToIndex, index));
        } else {
            // Any other value is indexed by its toString.
            document.addIndex(new Document.Index(name, value.toString(), index));
        }
    }

    /**
     * Transform a Document into a POJO.
     *
     * @param type the class of the POJO. This class is required to have a field of the @ID(String) type
     * @param document the document.
     * @result the POJO.
     */
    public <T> T toObject(Document document, Class<T> type) {
        try {
            T bean = null;
            Method fromJSON = getFromJSON(type);
            // content() reads the whole body and then releases the document, so it cannot be read
            // a second time.
            String json = document.content();
            if (fromJSON == null) {
                bean = (T) JSON.fromJSON(json, type);
            } else {
                bean = (T) fromJSON.invoke(null, json);
            }
            Field id = getID(type);
            // The document id overrides whatever id the JSON held.
            id.set(bean, document.id);
            // Releasing again does nothing further, because release clears both the stream and the
            // observer after the first call.
            document.release();
            return bean;
        } catch (Exception e) {
            // Any failure while parsing or while setting the id is rethrown as
            // UnexpectedException.
            throw new UnexpectedException("Cannot read object", e);
        }
    }
}
