/*
 * Reads every public field of three drawable id tables by reflection. It checks that values
 * strictly rise in name order within each table, and that a name found in several tables has the
 * same value in each.
 */
package app.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.drawable.extra.ExtraDrawableIds;
import app.leanback.LeanbackDrawableIds;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

public class DrawableIdsTest {

    /** The id tables: values rise with the names, and a name in two tables has one value. */
    @Test
    public void idTablesRiseByNameAndAgree() throws Exception {
        // Holds the first value seen for each name across all tables, so later tables are compared
        // against it.
        Map<String, Integer> all = new TreeMap<>();
        for (Class<?> table : new Class<?>[]{DrawableIds.class, ExtraDrawableIds.class, LeanbackDrawableIds.class}) {
            Map<String, Integer> ids = new TreeMap<>();
            // getInt(null) reads static int fields; an instance or non-int field would make it
            // throw.
            for (Field field : table.getFields())
                ids.put(field.getName(), field.getInt(null));
            int last = 0;
            for (Map.Entry<String, Integer> id : ids.entrySet()) {
                // Because last starts at 0, every value must also be positive.
                assertTrue(table.getSimpleName() + "." + id.getKey(), id.getValue() > last);
                last = id.getValue();
                Integer other = all.putIfAbsent(id.getKey(), id.getValue());
                // On a name's first sighting other is null, so the check compares the value with
                // itself. Otherwise the earlier table's value must match.
                assertEquals(id.getKey(), other == null ? id.getValue() : other, id.getValue());
            }
        }
        // Pins one id to a fixed value.
        assertEquals(0x7f080054, ExtraDrawableIds.abc_vector_test);
    }
}
