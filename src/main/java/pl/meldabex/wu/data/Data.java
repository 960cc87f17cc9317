/*
 * Runtime field annotation that marks which entity fields map to table columns, with an optional
 * column name and primary-key and auto-increment flags.
 */
package pl.meldabex.wu.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Data {
	/**
	 * An empty value means the Java field name is used as the column name.
	 */
	String name() default "";
	boolean primaryKey() default false;
	boolean autoIncrement() default false;
}
