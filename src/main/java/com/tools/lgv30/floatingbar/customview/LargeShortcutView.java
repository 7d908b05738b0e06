package com.tools.lgv30.floatingbar.customview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.c.BarStyle;

import java.util.List;

/**
 * LargeShortcutView.java
 *
 * Large icon shortcut view
 */
public final class LargeShortcutView extends ShortcutGroupView {

    /**
     * Constructs a new shortcut view
     *
     * @param context     needed context object
     * @param shortcuts   list of shortcuts to apply the group view to
     * @param category    category of the shortcuts
     * @param currentStyle current bar style
     */
    public LargeShortcutView(final Context context, final List<Shortcut> shortcuts,
                             final Shortcut.Category category, final BarStyle currentStyle) {

        super(context, shortcuts, category, currentStyle);

    }

    /**
     * Both sides of the icon are forced to shortcut_lg_frame_size, which makes it square whatever
     * size the style or layout asked for.
     */
    @Override
    protected final void styleIcon(final BarStyle style, final ImageView imageView) {

        // This edits the icon's existing layout params, so the icon must already have params here.
        // setLayoutParams applies the new size, and the float-to-int cast truncates, for example
        // 48.7 becomes 48.
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = (int)this.getResources().getDimension(R.dimen.shortcut_lg_frame_size);
        params.height = (int)this.getResources().getDimension(R.dimen.shortcut_lg_frame_size);
        imageView.setLayoutParams(params);

    }

}
