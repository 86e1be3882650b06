/*
 * Holds one timed subtitle cue with start and end times, processed and raw text, and an optional
 * region and style, which toString prints by its iD.
 */
package subtitleFile;

public class Caption {
    public Time start;
    public Time end;
    public String content = "";
    public String rawContent = "";
    public Region region;
    public Style style;


    @Override
    public String toString() {
        return "Caption{" +
                start +
                ".." + end +
                ", " + (style != null ? style.iD : null) +
                ", " + region +
                ": " + content +
                '}';
    }

}
