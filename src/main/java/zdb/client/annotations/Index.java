/*
 * Runtime annotation for fields or methods with four flags and a name: only indexed defaults to
 * true, and name defaults to "_".
 */
package zdb.client.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Index {
    boolean indexed() default true;
    boolean stored() default false;
    boolean fulltext() default false;
    boolean exact() default false;
    String name() default "_";
}
