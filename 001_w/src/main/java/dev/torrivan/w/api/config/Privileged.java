/*
 * Runtime-kept marker for a configuration record component that has no in-game editor; reason()
 * holds the explanation, which defaults to editing on disk.
 */
package dev.torrivan.w.api.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.RECORD_COMPONENT)
public @interface Privileged {
	/**
	 * Why there is no in-game editor for this leaf.
	 */
	String reason() default "Edit this setting directly on the server filesystem.";
}
