/*
 * Runtime-kept type annotation whose value names the class that data is saved and read under;
 * Fixtures stores Part's data under Part[].class.
 */
package wiki.depasquale.datahunter.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a data type with the class its data is saved and read under.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Hunter {
    Class<?> value();
}
