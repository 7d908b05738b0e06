package com.tools.lgv30.floatingbar.res;

import com.tools.lgv30.floatingbar.R;

/**
 * The declared attributes of Lgv30BarView: index 2 shows the collapse/expand buttons and index 3
 * the page indicator dots.
 */
public final class ShortcutStyleable {
    public static final int[] shortcut = R.styleable.Lgv30BarView;
}
