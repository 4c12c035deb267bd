/*
 * Writes two keyed string records into a Parcel through b_2, rewinds it, and checks that a second
 * b_2 finds each record by key, reads its string back, and reports keys that were never written as
 * absent.
 */
package a.t;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelRecordsTest {

    @Test
    public void recordsReadBackByKey() {
        Parcel parcel = Parcel.obtain();
        b_2 writer = new b_2(parcel);
        writer.b(1);
        parcel.writeString("one");
        writer.b(2);
        parcel.writeString("two");
        writer.a();
        // Parcel reads start at the current data position, so without rewinding the reader would
        // start past the written data.
        parcel.setDataPosition(0);

        b_2 reader = new b_2(parcel);
        assertTrue(reader.a(1));
        assertEquals("one", reader.c());
        assertTrue(reader.a(2));
        assertEquals("two", reader.c());
        assertFalse(reader.a(3));

        parcel.setDataPosition(0);
        // Key 0 was never written, so a fresh reader over the rewound parcel must report it as
        // missing.
        assertFalse(new b_2(parcel).a(0));
        parcel.recycle();
    }
}
