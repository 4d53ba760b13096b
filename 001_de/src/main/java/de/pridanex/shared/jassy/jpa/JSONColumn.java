package de.pridanex.shared.jassy.jpa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Markiert einen Getter, dessen Wert in JSON übertragen wird; ohne Namen gilt der Name des Getters ohne "get"
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSONColumn {

	String name() default "";

	/** Datumsformat (SimpleDateFormat) für Date-Werte */
	String format() default "";
}
