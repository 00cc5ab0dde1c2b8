/*
 * Calls the game's private text-layout methods through the harness to check word wrapping, width
 * measuring and version-marker substitution. The wrap helper fixes the line height at 16 and the
 * other two arguments at zero.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TextRulesTest extends GameTestBase {
    String[] wrap(String text, int width) {
        return (String[]) call("wrapText", text, Integer.valueOf(width), Integer.valueOf(16), Integer.valueOf(0), Integer.valueOf(0));
    }

    int measure(String text) {
        return ((Integer) call("measureText", text, Integer.valueOf(0), Boolean.FALSE)).intValue();
    }

    @Test
    public void wrapsAtTheWidthAndAtForcedBreaks() throws Exception {
        start(true);
        String text = text(130);
        String[] lines = wrap(text, 156);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], measure(lines[i]) <= 156);
            joined.append(lines[i]).append(i + 1 < lines.length ? " " : "");
        }
        assertTrue(lines.length > 10);
        // Wrapping may only split at spaces and "\N" markers, so joining the lines again must
        // match the source once markers become spaces and runs of spaces are collapsed.
        assertEquals(text.replace("\\N", " ").replaceAll(" +", " "), joined.toString().replaceAll(" +", " "));

        // Two markers in a row yield an empty line between "Yes" and "No way".
        assertArrayEquals(new String[] {"Yes", "", "No way"}, wrap("Yes\\N\\NNo way", 156));
        // A width that fits "aaa b" but not "aaa bbb" forces each word onto its own line.
        assertArrayEquals(new String[] {"aaa", "bbb", "ccc"}, wrap("aaa bbb ccc", measure("aaa b")));
    }

    @Test
    public void versionMarkerBecomesTheVersion() throws Exception {
        start(true);
        assertArrayEquals(new String[] {"v1.0.0 ok"}, wrap("v<VER> ok", 156));
        assertTrue(text(25).indexOf(" 1.0.0") > 0 && text(25).indexOf("<VER>") < 0);
        // Entry 25 wrapped at width 166 puts the substituted version on its second line.
        String[] about = (String[]) call("wrapLabel", Integer.valueOf(25), Integer.valueOf(166), Integer.valueOf(16));
        assertEquals("Version 1.0.0", about[1]);
    }
}
