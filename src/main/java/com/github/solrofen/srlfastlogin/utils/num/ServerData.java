/*
 * Two server kinds, each with a getName that returns text equal to the constant's own name().
 */
package com.github.solrofen.srlfastlogin.utils.num;

public enum ServerData {
    PREMIUM("PREMIUM"),
    CRACKED("CRACKED");

    private String name;

    ServerData(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
