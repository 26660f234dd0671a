package com.google.gson.j;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate the default is to serialize and deserialize
 * annotated fields. The user can disable the serialization and/or deserialization.
 *
 * 注解，用于指示序列化和反序列化注解字段的默认值。用户可以禁用序列化和/或反序列化
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface a_2 {
    /**
     * @return {@code true} if field should be serialized, {@code false} otherwise. The default
     * value is {@code true}
     */
    boolean serialize() default true;

    /**
     * @return {@code true} if field should be deserialized, {@code false} otherwise. The default
     * value is {@code true}
     */
    boolean deserialize() default true;
}
