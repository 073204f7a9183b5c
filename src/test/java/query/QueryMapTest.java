/*
 * Checks that QueryMap.parseParams splits on semicolons with or without spaces, keeps repeated
 * names' values in order, strips quotes, and gives a bare name no value.
 */
package query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QueryMapTest {

    @Test
    public void repeatedNamesKeepEveryValueInOrder() {
        QueryMap map = QueryMap.parseParams("a=1; b=\"two\";a=3;flag");

        assertEquals(Arrays.asList("1", "3"), map.get("a"));
        assertEquals("two", map.getFirstValue("b"));
        assertNull(map.getFirstValue("flag"));
    }
}
