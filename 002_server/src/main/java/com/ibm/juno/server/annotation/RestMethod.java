package com.ibm.juno.server.annotation;

import com.ibm.juno.server.RestFilter;
import com.ibm.juno.server.RestGuard;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used on methods of a public REST interface.
 */
@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface RestMethod {

	/**
	 * The name of the method.
	 */
	String name() default "";

	/**
	 * The path pattern matched by this method.
	 */
	String path() default "/*";

	/**
	 * The priority for this method.
	 */
	int priority() default 0;

	/**
	 * REST guards to apply to this method.
	 */
	Class<? extends RestGuard>[] guards() default {};

	/**
	 * REST filters to apply to REST requests to this method.
	 */
	Class<? extends RestFilter>[] filters() default {};

	/**
	 * Return codes that this method may return.
	 */
	int[] rc() default {};

	/**
	 * Method-level Juno properties.
	 */
	Property[] properties() default {};
}
