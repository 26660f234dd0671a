package com.google.gson.k;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Represents a generic type {@code T}. Clients create a subclass of this class,
 * which enables retrieval of the type information at runtime.
 *
 * 代表一个泛型类型的T，通过创建子类在运行时获取类型信息
 */

public class a_2<T> {
    final Class<? super T> a;
    final Type b;
    final int c;

    /**
     * Constructs a new type literal. Derives represented class from the type
     * parameter of the subclass.
     * 构造一个新的泛型   获取类的原生Class
     */
    @SuppressWarnings("unchecked")
    protected a_2() {
        // Reads the type argument of the concrete subclass, so this constructor only works from a
        // subclass that names T, such as an anonymous new a_2<List<String>>() {}.
        this.b = d(getClass());
        this.a = (Class<? super T>) $Gson$Types.m(b);
        // The hash is computed once here; b is final, so hashCode() stays consistent with it.
        this.c = b.hashCode();
    }

    /**
     * Constructs a type literal manually.
     */
    @SuppressWarnings("unchecked")
    a_2(Type type) {
        com.google.gson.internal.a_2.b(type);
        this.b = $Gson$Types.d(type);
        this.a = (Class<? super T>) $Gson$Types.m(this.b);
        this.c = this.b.hashCode();
    }

    // 获取父类的第一个泛型类型参数
    static Type d(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        // A raw subclass declaration gives no type argument to read.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;

        // Only the first argument is used, matching the single parameter T.
        return $Gson$Types.d(parameterized.getActualTypeArguments()[0]);
    }

    /**
     * Returns the raw (non-generic) type for this type.
     */
    public final Class<? super T> c() {
        return a;
    }

    /**
     * Gets underlying {@code Type} instance.
     */
    public final Type e() {
        return b;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof a_2<?>
                && $Gson$Types.h(b, ((a_2<?>) o).b);
    }

    @Override
    public final int hashCode() {
        return this.c;
    }

    @Override
    public final String toString() {
        return $Gson$Types.v(b);
    }

    public static a_2<?> b(Type type) {
        return new a_2<Object>(type);
    }

    public static <T> a_2<T> a(Class<T> type) {
        return new a_2<T>(type);
    }
}
