/*
 * Kept at runtime so that reflection can find annotated getter methods, each of which is tied to a
 * database column by name.
 */
package de.pridanex.shared.jassy.jpa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Markiert einen Getter als Datenbankspalte
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Column {

	String name() default "";
}
