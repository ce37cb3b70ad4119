/*
 * Checks JsonHp's parser on the app's scoring result and on its lenient rules: null strings become
 * empty, booleans are read from 1, "0" and "yes" as well as JSON booleans, and fields marked
 * GsonSkip are left out.
 */
package zhl.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbelor.fep.aphone.entity.PCLine;
import com.pelbelor.fep.aphone.entity.PCResult;

import org.junit.Test;

/** The reply parser every request and the scoring result rest on. */
public class JsonHpTest {

    /**
     * One field per lenient case; skipped carries the GsonSkip mark.
     */
    public static class Flags {
        public String name;
        public boolean a;
        public Boolean b;
        public boolean c;
        public boolean d;
        @JsonHp.GsonSkip public String skipped;
    }

    @Test
    public void parsesScoringResultIntoTheAppEntity() throws Exception {
        PCResult r = JsonHp.fromJson2("{\"version\":\"1\",\"lines\":[{\"sample\":\"good morning\",\"score\":87.5,"
                + "\"fluency\":80,\"words\":[{\"text\":\"good\",\"type\":2,\"score\":90},{\"text\":\"morning\",\"score\":85}]}]}",
                PCResult.class);
        PCLine line = r.lines.get(0);
        assertEquals(87.5, line.score, 0);
        assertEquals(80, line.fluency, 0);
        assertEquals("morning", line.words.get(1).text);
        // Only the first word has a type in the input, so its 2 is the value checked.
        assertEquals(2, line.words.get(0).type);
    }

    @Test
    public void nullStringsBecomeEmptyAndBooleansAcceptNumbersAndText() throws Exception {
        Flags f = JsonHp.fromJson2("{\"name\":null,\"a\":1,\"b\":\"0\",\"c\":\"yes\",\"d\":null,\"skipped\":\"x\"}", Flags.class);
        assertEquals("", f.name);
        assertTrue(f.a);
        assertFalse(f.b);
        assertTrue(f.c);
        // A null for a primitive boolean leaves it false rather than failing.
        assertFalse(f.d);
        // The input has skipped, yet the marked field stays null.
        assertEquals(null, f.skipped);
        // Serialising writes name as "", the value parsing gave it, not null.
        assertTrue(JsonHp.toJson2(f).contains("\"name\":\"\""));
    }
}
