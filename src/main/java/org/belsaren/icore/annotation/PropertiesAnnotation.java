/*
 * Marks a runtime-visible field with a properties resource path and the key whose value should
 * fill it.
 */
package org.belsaren.icore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertiesAnnotation {
	/**
	 * 资源文件名路径
	 */
	String resource();

	/**
	 * 资源名称
	 */
	String name();
}
