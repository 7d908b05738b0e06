/*
 * A vertical pager that lays out shortcut icons, itemsPerPage per page, and loops between its
 * first and last pages. When there is more than one page, the adapter adds a fake page at each
 * end. The adapter maps those fake pages onto the last and first real pages, and the pager starts
 * at position 1, the first real page. Each page is a LinearLayout of icons with equal spacers
 * around them. A click reports the shortcut's category and package to the listener set through
 * setShortcutClickListener. Subclasses adjust the item look through setItemAlpha and styleIcon,
 * which the adapter calls for every item it builds.
 */
package com.tools.lgv30.floatingbar.customview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.control.CategoryListener;
import com.tools.lgv30.floatingbar.control.LoopPageChangeListener;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.control.VerticalViewPager;
import com.tools.lgv30.floatingbar.c.BarStyle;
import com.tools.lgv30.floatingbar.util.CommonUtils;

import java.util.List;

public class ShortcutGroupView extends RelativeLayout implements View.OnTouchListener {

    private VerticalViewPager pager;
    private LoopPageChangeListener pageChangeListener;
    private ShortcutPagerAdapter pagerAdapter;

    /**
     * Page size used both by getCount and by instantiateItem's start index; subclasses may change
     * it.
     */
    protected int itemsPerPage = 5;

    private List<Shortcut> items;
    private Shortcut.Category category;
    private BarStyle theme;

    public ShortcutGroupView(Context context, List<Shortcut> items, Shortcut.Category category, BarStyle theme) {
        super(context);
        this.category = category;
        this.theme = theme;
        this.items = items;
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            pager = (VerticalViewPager) inflater.inflate(R.layout.shortcut_group_view, null);
            addView(pager);

            pageChangeListener = new LoopPageChangeListener(pager, null, true);
            pagerAdapter = new ShortcutPagerAdapter(getContext());
            pager.addOnPageChangeListener(pageChangeListener);
            pager.setAdapter(pagerAdapter);
            pagerAdapter.notifyDataSetChanged();
            // Keeps one page on each side of the current one built, so a neighbouring page is
            // ready when a swipe begins.
            pager.setOffscreenPageLimit(1);
            pager.setCurrentItem(1, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Base items get background alpha 100 out of 255, making them translucent.
     */
    protected void setItemAlpha(GradientDrawable gradientDrawable) {
        gradientDrawable.setAlpha(100);
    }

    /**
     * Only stores the style; pages built afterwards read it in styleIcon, but pages already on
     * screen are not restyled here.
     */
    public void setTheme(BarStyle style) {
        this.theme = style;
    }

    /**
     * Sets the icon to the fixed shortcut icon size; the icon's layout params must be
     * RelativeLayout params or the cast fails. The style is unused here and exists for subclasses.
     */
    protected void styleIcon(final BarStyle style, final ImageView imageView) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        params.width = (int) getResources().getDimension(R.dimen.shortcut_lg_icon_size);
        params.height = (int) getResources().getDimension(R.dimen.shortcut_lg_icon_size);
        imageView.setLayoutParams(params);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        CommonUtils.startBounceAnimation(view, view.getContext());
        return false;
    }

    public void setShortcutClickListener(CategoryListener listener) {
        this.shortcutClickListener = listener;
    }

    CategoryListener shortcutClickListener;

    final class ShortcutPagerAdapter extends PagerAdapter {
        Context context;

        public ShortcutPagerAdapter(Context context) {
            super();
            this.context = context;
        }

        /**
         * Builds one page. Pager positions are first mapped to real page indexes. For 12 items and
         * 5 per page, getCount is 5, and positions 0 to 4 map to pages 2, 0, 1, 2, 0. The page
         * then gets a spacer, and after each of its icons another spacer. The last page stops at
         * the end of the list, so page 2 here holds items 10 and 11.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.shortcut_lg_pager, container, false);

            // The remapping only happens when there is more than one real page, which is exactly
            // when getCount adds the fake pages.
            int count = getCount();
            if (count > 1) {
                if (position == 0) {
                    position = count - 3;
                } else if (position == count - 1) {
                    position = 0;
                } else {
                    position--;
                }
            }

            // A page without items is still added, just left unfilled
            if (items != null && !items.isEmpty() && items.size() >= (position - 1) * itemsPerPage
                    && layout != null) {
                layout.removeAllViews();

                LayoutInflater myInflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int start = position * itemsPerPage;
                for (int i = 0; i < itemsPerPage && start + i < items.size(); i++) {
                    final Shortcut shortcut = items.get(start + i);
                    if (i == 0) {
                        myInflater.inflate(R.layout.equal_space, layout);
                    }

                    myInflater.inflate(R.layout.shortcut_lgv30, layout);
                    // The icon just inflated is the layout's last child, since inflate with a
                    // parent appends to it.
                    View v = layout.getChildAt(layout.getChildCount() - 1);
                    // The "icon" plus order tag is what ToolCard.setTheme finds later with
                    // findViewWithTag.
                    v.setTag("icon" + shortcut.order);
                    // A bgColor of -1 selects the default shortcut background color from
                    // resources.
                    if (shortcut.bgColor != -1) {
                        ((GradientDrawable) v.getBackground()).setColor(shortcut.bgColor);
                    } else {
                        ((GradientDrawable) v.getBackground()).setColor(v.getContext().getResources().getColor(R.color.shortcut_default_icon_bg));
                    }
                    setItemAlpha((GradientDrawable) v.getBackground());
                    ImageView shortcutIcon = (ImageView) v.findViewById(R.id.icon);
                    styleIcon(theme, shortcutIcon);
                    shortcutIcon.setImageDrawable(shortcut.icon);
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is read when clicked, so one set after the pages are
                            // built still takes effect.
                            if (shortcutClickListener != null)
                                shortcutClickListener.onCategorySelected(shortcut.category, shortcut.packageName);
                        }
                    });
                    v.setOnTouchListener(ShortcutGroupView.this);
                    myInflater.inflate(R.layout.equal_space, layout);
                }
            }
            // Pages are added even when left empty, so the pager always has a view for every
            // position.
            if (layout != null)
                container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object
                object) {
            container.removeView((LinearLayout) object);
        }

        /**
         * Rounds up to whole pages: 6 items make 2 pages, reported as 4 with the fake pages; 5
         * items make 1 page with no fakes; an empty list gives 0.
         */
        @Override
        public int getCount() {
            // +2 for fake page at start and end
            int pageCount = (items.size() + itemsPerPage - 1) / itemsPerPage;
            return pageCount > 1 ? pageCount + 2 : pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object
                object) {
            // Pages are matched by identity, since instantiateItem returns the same layout it
            // adds.
            return view == (LinearLayout) object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
            // reusing existing ones.
            return POSITION_NONE;
        }
    }

}
