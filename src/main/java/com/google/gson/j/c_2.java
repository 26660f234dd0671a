package com.google.gson.j;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Version number attached to a field or type.
 */
@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface c_2 {
    /**
     * @return the version corresponding to this field.
     * 返回字段对应的版本号
     */
    double value();
}
