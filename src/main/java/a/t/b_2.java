/*
 * Writes and reads keyed records in a Parcel, each an int length, an int key, then content. b(int)
 * closes the open record through a(), remembers the new record's start in d and writes a
 * placeholder length plus key; a() later seeks back to store the real length. a(int) hops from
 * record to record between offsets j and g looking for a key, and b() opens a nested instance on
 * the same Parcel.
 */
package a.t;

import android.os.Parcel;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

public class b_2 extends a_2
{
    public final Parcel e;
    public final int f;
    public final int g;
    public final String h;

    public final SparseIntArray d;
    public int i;
    public int j;
    public int k;

    public b_2(Parcel parcel)
    {
        this(parcel,
                parcel.dataPosition(),
                parcel.dataSize(),
                "",
                new androidx.collection.ArrayMap<String, Method>(),
                new androidx.collection.ArrayMap<String, Method>(),
                new androidx.collection.ArrayMap<String, Class>());
    }

    public b_2(Parcel parcel,
                           int startOffset,
                           int endOffset,
                           String tag,
                           androidx.collection.ArrayMap<String, Method> getters,
                           androidx.collection.ArrayMap<String, Method> setters,
                           androidx.collection.ArrayMap<String, Class> types)
    {
        super(getters, setters, types);

        d = new SparseIntArray();
        i = -1;
        j = 0;
        k = -1;

        e = parcel;
        f = startOffset;
        g = endOffset;
        j = f;
        h = tag;
    }

    @Override
    public void b(int key)
    {
        a();

        i = key;
        int pos = e.dataPosition();
        d.put(i, pos);
        e.writeInt(0);  // write dummy length, seek later
        e.writeInt(key);
    }

    @Override
    public void a()
    {
        if(i >= 0)
        {
            int pos = d.get(i);
            int end = e.dataPosition();
            e.setDataPosition(pos);
            e.writeInt(end - pos);
            e.setDataPosition(end);
        }
    }

    @Override
    public boolean a(int key)
    {
        while(j < g)
        {
            if(k == key)
            {
                return true;
            }
            // Keys compare as decimal strings: with k = 5 and key 3 the search stops, but k = 10
            // and key 9 keep reading because "10" sorts before "9".
            if(String.valueOf(k).compareTo(String.valueOf(key)) > 0)
            {
                return false;
            }

            e.setDataPosition(j);
            int recordLength = e.readInt();
            k = e.readInt();
            j += recordLength;
        }

        return k == key;
    }

    @Override
    public a_2 b()
    {
        return new b_2(e,
                e.dataPosition(),
                j == f ? g : j,
                h + "  ",
                a,
                b,
                c_4);
    }

    @Override
    public String c()
    {
        return e.readString();
    }
}
