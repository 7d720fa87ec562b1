/*
 * Parses an SRT document from memory with FormatSRT and checks the captions it keeps, with their
 * times and text. The input mixes a byte-order mark, CRLF and LF line ends, one block without
 * milliseconds, one without a numeric index and a final block with no blank line after it.
 */
package tv.obvatec.bambimediaplayer;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import tv.obvatec.bambimediaplayer.utils.extendSubtitle.Caption;
import tv.obvatec.bambimediaplayer.utils.extendSubtitle.FormatSRT;

import static org.junit.Assert.assertEquals;

public class FormatSrtTest {
    @Test
    public void timesAndLinesAreReadInTimeOrderAndMalformedBlocksSkipped() throws Exception {
        String srt = "\uFEFF1\r\n01:02:03,004 --> 01:02:05,000\r\nLate\r\n\r\n"
                + "2\n00:00:01,500 --> 00:00:02,250\nFirst line\n<i>Second</i> line\n\n"
                + "3\n00:00:03 --> 00:00:04\nNo milliseconds\n\n"
                + "x\n00:00:05,000 --> 00:00:06,000\nNo number\n\n\n"
                + "5\n00:00:07,000 --> 00:00:08,000\nLast, no blank line after";
        List<Caption> c = new ArrayList<>(new FormatSRT()
                .parseFile("a.srt", new ByteArrayInputStream(srt.getBytes("UTF-8"))).captions.values());
        // Only the blocks numbered 1, 2 and 5 survive, and they come back ordered by start time
        // rather than file order, so the first block, at over an hour, ends up last.
        assertEquals(3, c.size());
        assertEquals(1500, c.get(0).start.mseconds);
        assertEquals(2250, c.get(0).end.mseconds);
        // The two text lines of block 2 are joined with a "<br />" and the italic tags are kept as
        // they are.
        assertEquals("First line<br /><i>Second</i> line", c.get(0).content);
        assertEquals("Last, no blank line after", c.get(1).content);
        // 01:02:03,004 is 3 600 000 + 120 000 + 3 000 + 4 = 3 723 004 ms, and 01:02:05,000
        // likewise gives 3 725 000.
        assertEquals(3723004, c.get(2).start.mseconds);
        assertEquals(3725000, c.get(2).end.mseconds);
        assertEquals("Late", c.get(2).content);
    }
}
