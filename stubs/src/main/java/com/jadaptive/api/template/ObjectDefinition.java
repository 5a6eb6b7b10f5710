/*
 * Stand-in for the host application's ObjectDefinition, which can't be had here: only what the plugin
 * and the stand-in host call.
 */
package com.jadaptive.api.template;

import com.jadaptive.api.entity.ObjectScope;
import com.jadaptive.api.entity.ObjectType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ObjectDefinition {

	String resourceKey();

	String bundle() default "";

	ObjectType type() default ObjectType.COLLECTION;

	ObjectScope scope() default ObjectScope.GLOBAL;

	boolean creatable() default true;

	boolean updatable() default true;

	boolean deletable() default true;
}
