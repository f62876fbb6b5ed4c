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
 * Marks a class as implementing a Juno REST API.
 */
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface RestResource {

	/**
	 * The path this resource is served at by the microservice.
	 */
	public String path() default "";

	/**
	 * The label and the description of this resource.
	 */
	public String label() default "";
	public String description() default "";

	/**
	 * The config file of this resource, or "" for the microservice's config file.
	 */
	public String config() default "";

	/**
	 * Associates an external Properties file with this resource.
	 */
	public String nls() default "";

	/**
	 * REST guards to apply to this resource.
	 */
	public Class<? extends RestGuard>[] guards() default {};

	/**
	 * REST filters to apply to REST requests to this resource.
	 */
	public Class<? extends RestFilter>[] filters() default {};

	/**
	 * Bean filters.
	 */
	public Class<?>[] beanFilters() default {};

	/**
	 * Resource-level Juno properties.
	 */
	public Property[] properties() default {};
}
