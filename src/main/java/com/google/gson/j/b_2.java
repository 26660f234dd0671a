package com.google.gson.j;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate the desired name of a field when it is
 * serialized or deserialized.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface b_2 {
    /**
     * @return the desired name of the field when it is serialized or deserialized
     * 返回序列化或反序列化时字段的名字
     */
    String value();
}
