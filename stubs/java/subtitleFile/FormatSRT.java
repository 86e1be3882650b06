// Stand-in for the subtitleFile library (third-party subtitle parser), which no registry serves:
// only the members this project calls, written from its callers (Caption, StopVideoActivity).
package subtitleFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SubRip (.srt) subtitles: blocks of an index line, a timing line
 * "HH:MM:SS,mmm --> HH:MM:SS,mmm" and text lines, separated by blank lines.
 */
public class FormatSRT {

    private static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d{2}):(\\d{2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{2}):(\\d{2})[,.](\\d{1,3})");

    /**
     * Returns the captions of the stream keyed by start time in ms. The text lines of a caption
     * are joined with &lt;br /&gt; (the content is shown as HTML). A block without a valid timing
     * line is skipped.
     */
    public TimedTextObject parseFile(String fileName, InputStream is) throws IOException {
        TimedTextObject tto = new TimedTextObject();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line = reader.readLine();
        if (line != null && line.startsWith("\uFEFF")) {
            line = line.substring(1);
        }
        while (line != null) {
            // Skip the blank lines between blocks
            if (line.trim().isEmpty()) {
                line = reader.readLine();
                continue;
            }
            // Index line, then the timing line (some files leave the index out)
            Matcher m = TIMING.matcher(line);
            if (!m.find()) {
                line = reader.readLine();
                m = TIMING.matcher(line != null ? line : "");
                if (!m.find()) {
                    while (line != null && !line.trim().isEmpty()) {
                        line = reader.readLine();
                    }
                    continue;
                }
            }
            Caption caption = new Caption();
            caption.start = new Time(toMseconds(m, 1));
            caption.end = new Time(toMseconds(m, 5));

            StringBuilder text = new StringBuilder();
            line = reader.readLine();
            while (line != null && !line.trim().isEmpty()) {
                if (text.length() > 0) {
                    text.append("<br />");
                }
                text.append(line.trim());
                line = reader.readLine();
            }
            caption.content = text.toString();

            // Two captions starting at the same ms are both kept
            int key = caption.start.getMseconds();
            while (tto.captions.containsKey(key)) {
                key++;
            }
            tto.captions.put(key, caption);
        }
        return tto;
    }

    private static int toMseconds(Matcher m, int group) {
        String ms = m.group(group + 3);
        while (ms.length() < 3) {
            ms = ms + "0";
        }
        return Integer.parseInt(m.group(group)) * 3600000
                + Integer.parseInt(m.group(group + 1)) * 60000
                + Integer.parseInt(m.group(group + 2)) * 1000
                + Integer.parseInt(ms);
    }
}
