package com.fentavel.sdk.print;

/**
 * In Typeface's order: Printer passes the ordinal as the Typeface style.
 */
public enum PrnTextStyle {
    NORMAL,
    BOLD,
    ITALIC,
    BOLD_ITALIC
}
