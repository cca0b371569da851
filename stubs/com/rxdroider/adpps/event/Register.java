/*
 * Stand-in for the ADpps ad SDK's @Register annotation: names the class ADpps.init reads its keys
 * from.
 */
package com.rxdroider.adpps.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Register {
    Class<?> clazz();

    String[] tags() default {};
}
