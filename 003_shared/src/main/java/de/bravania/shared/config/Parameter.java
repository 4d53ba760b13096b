package de.bravania.shared.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kennzeichnet eine Konstante als Konfigurationsparameter (Wert der Konstante
 * = Schluessel) mit optionalem Vorgabewert
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter {

	String defaultValue() default "";
}
