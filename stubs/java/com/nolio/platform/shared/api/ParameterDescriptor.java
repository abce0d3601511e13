// Stand-in for the host platform's annotation on an action's input and output fields. The host
// fills an input field by its name and reads an output field after execute().
package com.nolio.platform.shared.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ParameterDescriptor {

	String name();

	String description();

	boolean in();

	boolean out();

	boolean nullable() default true;

	int order() default 0;

	String defaultValueAsString() default "";
}
