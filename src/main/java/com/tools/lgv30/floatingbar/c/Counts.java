package com.tools.lgv30.floatingbar.c;

/**
 * Plain counters; all three start at zero.
 */
public final class Counts {
    public int total = 0;
    public int selected = 0;
    public int visible = 0;
}
