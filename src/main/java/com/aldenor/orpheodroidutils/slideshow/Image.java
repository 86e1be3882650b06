package com.aldenor.orpheodroidutils.slideshow;

/**
 * Model class for an image object.
 */

public class Image {
    public String uri;
    public String title;
    public String legend;
    public String copyright;
    /**
     * Stays -1 until a timecode is assigned.
     */
    public int timecode = -1;
}
