package com.fentavel.sdk.print;

/**
 * The Typeface families; CUSTOM takes the font from PrnStrFormat's path (a file, or an asset with
 * its AssetManager).
 */
public enum PrnTextFont {
    DEFAULT,
    DEFAULT_BOLD,
    MONOSPACE,
    SANS_SERIF,
    SERIF,
    CUSTOM
}
