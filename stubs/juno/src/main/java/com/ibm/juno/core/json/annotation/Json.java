// Stand-in replacement of the outside library annotation com.ibm.juno.core.json.annotation.Json: marks a JSON bean.
package com.ibm.juno.core.json.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a bean read and written as JSON (its getter/setter properties); it changes nothing else.
 */
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Json {
}
