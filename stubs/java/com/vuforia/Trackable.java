// Stand-in for the Vuforia Engine SDK, which no registry serves (proprietary): only the members this project calls. Plain: an image target known by its name.
package com.vuforia;

public class Trackable {

    private final String name;

    Trackable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
