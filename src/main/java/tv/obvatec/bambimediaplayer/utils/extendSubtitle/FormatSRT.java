package tv.obvatec.bambimediaplayer.utils.extendSubtitle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SRT: blocks separated by blank lines, each a number, "hh:mm:ss,mmm --> hh:mm:ss,mmm" and one or
 * more lines of text. Text lines are joined with "<br />". A block without a number or a valid time
 * line is skipped.
 */
public class FormatSRT implements TimedTextFileFormat {
    private static final Pattern TIMES = Pattern.compile(
            "^\\s*(\\d+:\\d{2}:\\d{2},\\d{3})\\s*-->\\s*(\\d+:\\d{2}:\\d{2},\\d{3})");

    @Override
    public TimedTextObject parseFile(String fileName, InputStream is) throws IOException, FatalParsingException {
        TimedTextObject tto = new TimedTextObject();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        List<String> block = new ArrayList<>();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                // A UTF-8 byte order mark would spoil the first number.
                line = line.replace("\uFEFF", "");
                if (line.trim().isEmpty()) {
                    parseBlock(block, tto);
                    block.clear();
                } else {
                    block.add(line);
                }
            }
            parseBlock(block, tto);
        } finally {
            br.close();
        }
        return tto;
    }

    private void parseBlock(List<String> block, TimedTextObject tto) {
        if (block.size() < 2 || !block.get(0).trim().matches("\\d+"))
            return;
        Matcher m = TIMES.matcher(block.get(1));
        if (!m.find())
            return;
        Caption caption = new Caption();
        caption.start = new Time(m.group(1));
        caption.end = new Time(m.group(2));
        StringBuilder text = new StringBuilder();
        for (int i = 2; i < block.size(); i++) {
            if (i > 2)
                text.append("<br />");
            text.append(block.get(i));
        }
        caption.content = text.toString();
        tto.addCaption(caption);
    }

    /**
     * The SRT lines of tto, numbered from 1 in time order.
     */
    @Override
    public String[] toFile(TimedTextObject tto) {
        List<String> lines = new ArrayList<>();
        int n = 1;
        for (Caption caption : tto.captions.values()) {
            lines.add(String.valueOf(n++));
            lines.add(caption.start.getSrtTime() + " --> " + caption.end.getSrtTime());
            for (String text : caption.content.split("<br />"))
                lines.add(text);
            lines.add("");
        }
        return lines.toArray(new String[0]);
    }
}
