package com.belnovel.util;

import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Array;

/**
 * IntentExtras
 * <p/>
 * Typed access to intent extras, which come back from a parcel as plain object arrays.
 */
public class IntentExtras
{
    /**
     * @return the extra, or null when it is missing or not of the given class
     */
    public static <T> T getExtra(Intent intent, String key, Class<T> extraClass)
    {
        Object extra = intent.getSerializableExtra(key);
        return extraClass.isInstance(extra) ? extraClass.cast(extra) : null;
    }

    /**
     * @return the array extra as an array of the given class, or null when it is missing or holds other elements
     */
    public static <E, A> A getArrayExtra(Intent intent, String key, Class<E> elementClass, Class<A> arrayClass)
    {
        Bundle extras = intent.getExtras();
        return extras == null ? null : convert(extras.get(key), elementClass, arrayClass);
    }

    /**
     * @return the array copied into an array of the given class, or null when it is not an array of such elements
     */
    public static <E, A> A convert(Object value, Class<E> elementClass, Class<A> arrayClass)
    {
        if (!(value instanceof Object[]))
            return null;

        Object[] values = (Object[]) value;
        Object array = Array.newInstance(elementClass, values.length);
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != null && !elementClass.isInstance(values[i]))
                return null;
            Array.set(array, i, values[i]);
        }
        return arrayClass.cast(array);
    }
}
