// Stand-in for the subtitleFile library (third-party subtitle parser), which no registry serves:
// only the members this project calls, written from its callers (Caption, StopVideoActivity).
package subtitleFile;

import java.util.TreeMap;

/**
 * Parsed subtitles: the captions in order of their start time (ms).
 */
public class TimedTextObject {

    public TreeMap<Integer, Caption> captions = new TreeMap<Integer, Caption>();
}
