// Stand-in for the subtitleFile library (third-party subtitle parser), which no registry serves:
// only the members this project calls, written from its callers (Caption, StopVideoActivity).
package subtitleFile;

/**
 * Style of a caption, known by its id (SRT captions have none).
 */
public class Style {

    public String iD;
}
