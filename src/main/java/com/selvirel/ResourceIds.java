/*
 * Holds three fixed arrays of attribute resource ids, grouped per styleable, as public static
 * constants; the order of ids inside each array is the index order a reader of these arrays relies
 * on.
 */
package com.selvirel;

/**
 * Styleable attribute id arrays.
 */
public final class ResourceIds {
    public static final int[] styleableCircleImageView={
             2130968649,
             2130968650,
             2130968765,
             2130968830,
             2130968990,
             2130969015
            };

    public static final int[] styleableSecond={
             2130969199,
             2130969200,
             2130969201,
             2130969202,
             2130969203,
             2130969204,
             2130969205
    };

    public static final int[] styleableVoisePlayingIcon={
            2130969006,
            2130969007,
            2130969008,
            2130969009
    };
}
