package com.tools.lgv30.floatingbar.c;

/**
 * One custom theme: its stroke colour, the raw resource of its preview and its index.
 */
public final class Counts {
    public int color = 0;
    public int previewRes = 0;
    public int index = 0;
}
