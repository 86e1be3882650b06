// Stand-in for the subtitleFile library (third-party subtitle parser), which no registry serves:
// only the members this project calls, written from its callers (Caption, StopVideoActivity).
package subtitleFile;

/**
 * A point in a media timeline, in milliseconds.
 */
public class Time {

    private final int mseconds;

    public Time(int mseconds) {
        this.mseconds = mseconds;
    }

    public int getMseconds() {
        return mseconds;
    }
}
