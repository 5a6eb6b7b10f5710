/*
 * Stand-in for the host application's ObjectField, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ObjectField {

	FieldType type();

	boolean hidden() default false;

	boolean automaticEncryption() default false;
}
