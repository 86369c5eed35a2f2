package com.github.solrofen.srlfastlogin.utils;

import com.google.common.io.BaseEncoding;

import java.util.Locale;

public final class Hex {

    private Hex() {}

    /**
     * Hex text, in either case, to bytes; an odd length or a non-hex character throws
     * IllegalArgumentException.
     */
    public static byte[] decode(String hex) {
        return BaseEncoding.base16().decode(hex.toUpperCase(Locale.ROOT));
    }
}
