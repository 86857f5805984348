/*
 * Stand-in for the annotation of the autobundle library (com.github.ajalt:autobundle), which no
 * registry here serves. The library generated bundle code at compile time; here it is a plain
 * runtime marker that BaseAutoBundleFragment reads by reflection.
 */
package com.github.ajalt.autobundle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BundleArgument {
}
