/*
 * Three log levels, each holding a symbol that toString returns instead of the constant's own
 * name.
 */
package com.github.solrofen.srlfastlogin.utils.num;

import org.jetbrains.annotations.Contract;

public enum Logger {
    INFO("✔"),
    WARNING("✇"),
    ERROR("✘");

    String name;

    @Contract(pure = true)
    Logger(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

}
