package a.t;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Base of the keyed record reader and writer b_2: keeps the three maps that b_2 hands on to its
 * child readers.
 */
public abstract class a_2
{
    public final ArrayMap<String, Method> a;
    public final ArrayMap<String, Method> b;
    public final ArrayMap<String, Class> c_4;

    public a_2(ArrayMap<String, Method> getters,
               ArrayMap<String, Method> setters,
               ArrayMap<String, Class> types)
    {
        a = getters;
        b = setters;
        c_4 = types;
    }

    /** Starts the record with the given key. */
    public abstract void b(int key);

    /** Closes the open record. */
    public abstract void a();

    /** Finds the record with the given key. */
    public abstract boolean a(int key);

    /** Makes a child reader over the current record. */
    public abstract a_2 b();

    /** Reads a string. */
    public abstract String c();
}
