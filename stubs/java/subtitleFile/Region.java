// Stand-in for the subtitleFile library (third-party subtitle parser), which no registry serves:
// only the members this project calls, written from its callers (Caption, StopVideoActivity).
package subtitleFile;

/**
 * Screen region of a caption (SRT captions have none).
 */
public class Region {
}
