/*
 * Custom RelativeLayout that inflates a card holding a ViewPager of shortcut pages, one page per
 * key of shortcutsByCategory, plus collapse and expand buttons, a dot indicator and a holiday
 * decorator icon. Callers fill the map through addShortcut, insertShortcut or
 * setCategoryShortcuts, but pages only appear after setLayoutExpanded or setCircularScroll
 * attaches pagerAdapter; the adapter then builds each page through createPage. With circular
 * scrolling and two or more categories the adapter adds a wrapped page at each end, so pager
 * positions run one ahead of category and dot indices. A broadcast receiver registered at
 * construction toggles the decorator or reloads its image through ThemeLoadTask. collapse and
 * expand slide the card by slideOffset and report to a CollapseExpandListener.
 */
package com.tools.lgv30.floatingbar.customview;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.c.BarStyle;
import com.tools.lgv30.floatingbar.control.CategoryListener;
import com.tools.lgv30.floatingbar.control.LoopPageChangeListener;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;
import com.tools.lgv30.floatingbar.util.ControlOrderComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Floating bar showing shortcut categories as pages the user can slide between
public class Lgv30BarView extends RelativeLayout
{
    /**
     * initViews compares this with the host context's package name and only attaches the button
     * click handlers when they match.
     */
    public static String appPackage = "com.tools.lgv30.floatingbar";

    /**
     * The layout is inflated into this view, and View.inflate then returns that root, so this is
     * the bar itself and animating it moves the whole bar.
     */
    public View cardView;

    // Callback call-out interface
    CollapseExpandListener collapseExpandListener;

    /**
     * expandLock guards expanded, which is read and written only through getExpanded and
     * setExpanded.
     */
    private final Object expandLock = new Object();
    private boolean expanded = false;

    public ViewPager pager;

    /**
     * Created in initViews but only attached to the pager in setLayoutExpanded.
     */
    public ShortcutPagerAdapter pagerAdapter;

    /**
     * Read by the adapter on every getCount and instantiateItem call, so a change only takes
     * effect once the pager is rebuilt, which setCircularScroll does.
     */
    public boolean circularScroll;

    /**
     * A HashMap, so its iteration order carries no meaning; CommonUtils.getPageByIndex maps a page
     * index to a key. addShortcut and insertShortcut keep each list in ascending Shortcut.order,
     * and moveShortcut re-sorts after changing orders.
     */
    public Map<Shortcut.Category, List<Shortcut>> shortcutsByCategory;

    /**
     * Handed to ToolCard, LargeShortcutView and ShortcutGroupView as createPage builds them, so
     * setting it later only reaches pages built afterward.
     */
    private CategoryListener shortcutClickListener;
    private LinearLayout collapseButton;
    private LinearLayout bulletIndicator;

    private LinearLayout expandButton;
    
    // Broadcast listener of bar design change
    private BroadcastReceiver themeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context pContext, Intent pIntent)
        {
            try
            {
                if ("com.tools.lgv30.floatingbar.CHANGE_NOEL_ORNAMENT".equals(pIntent.getAction()))
                {
                    // A missing "enable" extra makes the unboxing throw; the catch at the end logs
                    // it and nothing changes.
                    boolean isEnable = (boolean)pIntent.getExtras().get("enable");
                    
                    // If the noel ornament is shown and got disabled,
                    // turn off noel ornament
                        
                    if( holidayDecorator && !isEnable )
                    {
                        holidayDecorator = false;
                        decoratorIcon.setVisibility(View.GONE);
                        GradientDrawable shape = (GradientDrawable) shortcutView.getBackground();
                        int opacity = Integer.parseInt(ShortcutCache.getValue(getContext(), 
                                "KEY_OPACITY", "95"));
                        int alpha = opacity * 255 / 100;
                        // Turning off restores the theme stroke colour at the stored opacity, the
                        // same stroke applyTheme sets when the decorator is off.
                        shape.setStroke(strokeWidth, ColorUtils.setAlphaComponent(theme.strokeColor, alpha));
                    }
                    // If the noel ornament is hidden and got enabled,
                    // turn on noel ornament
                    else if(!holidayDecorator && isEnable)
                    {
                        holidayDecorator = true;
                        // Turning on shows the icon at once, while the image and the custom stroke
                        // colour arrive when ThemeLoadTask finishes.
                        ThemeLoadTask task = new ThemeLoadTask(getContext());
                        task.execute();
                        decoratorIcon.setVisibility(View.VISIBLE);
                    }
                }
                else if( "com.tools.lgv30.floatingbar.CHANGE_CUSTOM_THEME".equals(pIntent.getAction()) )
                {
                	
                	// Refresh noel theme
                	ThemeLoadTask task = new ThemeLoadTask(getContext());
            		// This reload runs whether or not the decorator is on, so the stroke takes the
            		// stored custom colour in both states.
            		task.execute();
                }
                
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };
    private boolean showCollapseButton = true;
    /**
     * Left false by the single-argument constructor, which reads no attributes.
     */
    private boolean showBulletIndicator;
    /**
     * Package-private so HolidayAnimationListener can read and set it.
     */
    boolean holidayDecorator;
    ImageView decoratorIcon;
    View shortcutView;
    /**
     * One dp in pixels; stays 0 when the single-argument constructor is used.
     */
    int strokeWidth;

    /**
     * Positive while the layout is expanded and negative otherwise; setLayoutExpanded sets the
     * sign, and collapse and expand use it as the slide distance.
     */
    public int slideOffset;

    private BarStyle theme;

    /**
     * Kept so setCircularScroll can rebuild the pager in the same layout mode.
     */
    private boolean layoutExpanded;

    /**
     * Only initViews runs here, so holidayDecorator, showBulletIndicator and strokeWidth keep
     * their field defaults of false, false and 0.
     */
    public Lgv30BarView(Context context)
    {
        super(context);
        initViews(context);
    }

    public Lgv30BarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Both attributes default to true when absent from the layout.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Lgv30BarView, 0, 0);
        showCollapseButton = a.getBoolean(R.styleable.Lgv30BarView_showCollapseButton,
                true);
        showBulletIndicator = a.getBoolean(R.styleable.Lgv30BarView_showIndicator,
                true);
        a.recycle();

        // Read before initViews, which uses it for the icon's visibility and for the stroke chosen
        // in applyTheme.
        holidayDecorator = "true".equals(ShortcutCache.getValue(context,
                "KEY_HOLIDAY_DECORATOR", "false"));

        strokeWidth = CommonUtils.dipToPx(context, 1);

        initViews(context);
    }

    /**
     * Inflates the card, applies the stored theme, wires the pager and its loop controller, and
     * registers themeReceiver. The pager is left with no adapter; setLayoutExpanded must be called
     * before any page shows.
     */
    private void initViews(Context context)
    {
        // Inflate and find views
        cardView = inflate(context, R.layout.card_shortcut_lgv30, this);
        // The bar starts out marked as collapsed, so the first expand() call runs its animation.
        setExpanded(false);
        shortcutView = cardView.findViewById(R.id.view_shortcut);
        collapseButton = (LinearLayout) cardView.findViewById(R.id.btn_collapse);
        expandButton = (LinearLayout) cardView.findViewById(R.id.btn_expand);
        pager = (ViewPager) cardView.findViewById(R.id.grp_shortcuts);
        bulletIndicator = (LinearLayout) cardView.findViewById(R.id.pagerBulletIndicator);
        decoratorIcon = (ImageView) cardView.findViewById(R.id.decorator_icon);
        decoratorIcon.setVisibility((holidayDecorator) ? View.VISIBLE : View.GONE);
        
        ThemeLoadTask task = new ThemeLoadTask(getContext());
		// When built on the main thread, onPostExecute runs after this method returns, so the
		// stroke colour it sets replaces the one applyTheme sets below.
		task.execute();

        slideOffset = context.getResources().getDimensionPixelSize(R.dimen.shortcut_lg_translationX);

        // The initial value that setCircularScroll reuses if setLayoutExpanded has not been called
        // yet.
        layoutExpanded = true;

        // Hide the widgets disabled through the view attributes
        if (!showCollapseButton)
        {
            collapseButton.setVisibility(View.GONE);
            expandButton.setVisibility(View.GONE);
        }

        if (!showBulletIndicator)
        {
            bulletIndicator.setVisibility(View.GONE);
        }

        theme = new BarStyle(context, CommonUtils
                .getThemeStyle(ShortcutCache.getValue(context, "BAR_THEME", "LIGHT")));
        applyTheme(shortcutView, theme);
        
        pagerAdapter = new ShortcutPagerAdapter(getContext());
        // The pager stays empty here; setLayoutExpanded is the one place that attaches
        // pagerAdapter.
        pager.setAdapter(null);
        // Only onPageSelected does anything: it hands its index to setIndicatorItem.
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
        {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageSelected(int index)
			{
				setIndicatorItem(index);
			}
        	
        };
        
        // Circular scrolling is on unless the stored value is something other than "true".
        circularScroll = "true".equals(ShortcutCache.getValue(context, "CIRCULAR_SCROLL", "true"));
        
        // The pager gets only the wrapping controller, which receives pageChangeListener;
        // setCircularScroll keeps the controller's looping flag equal to circularScroll.
        pagerController = new LoopPageChangeListener(pager, pageChangeListener, circularScroll);
        pager.addOnPageChangeListener(pagerController);

        shortcutsByCategory = new HashMap<>();

        // Setup button behavior
        shortcutClickListener = null;
        collapseExpandListener = null;

        // In any other host package the buttons get no click listener.
        if (getContext().getPackageName().equals(appPackage))
        {
            collapseButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    collapse();
                }

            });

            expandButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    collapse();
                }

            });
        }
        
        try
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.tools.lgv30.floatingbar.CHANGE_NOEL_ORNAMENT");
            filter.addAction("com.tools.lgv30.floatingbar.CHANGE_CUSTOM_THEME");
            // If registration throws, the error is logged and the view works without theme
            // broadcasts; the unregister in onDetachedFromWindow then fails silently.
            getContext().registerReceiver(themeReceiver, filter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the custom theme index and colour from preferences in the background, then on the main
     * thread loads the matching raw resource into decoratorIcon and sets the card stroke to the
     * stored colour.
     */
    public final class ThemeLoadTask extends AsyncTask<Void, Void, Void>
    {

    	Context context;
    	int themeIndex;
    	int themeColor;
    	int rawId;
    	
		public ThemeLoadTask(Context pContext)
		{
			context = pContext;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			themeIndex = CommonUtils.getIntPref(context, Constants.CUSTOM_THEME_KEY, 1);
        	themeColor = CommonUtils.getIntPref(context, Constants.CUSTOM_COLOR_KEY, -2039584);
        	
        	// The stored index is zero-based while resource names start at 1. The default index 1
        	// looks up "raw/theme_2".
        	String mDrawableName = "raw/theme_" + (themeIndex + 1);
        	// getIdentifier returns 0 when no resource of that name exists in the package.
        	rawId = context.getResources().getIdentifier(mDrawableName , null , context.getPackageName());

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			try
            {
				Glide.with(context).load(Integer.valueOf(rawId)).into(decoratorIcon);
                GradientDrawable shape = (GradientDrawable) shortcutView.getBackground();
                // The stored colour is used as-is, with no opacity applied, unlike the theme
                // stroke in applyTheme.
                shape.setStroke(strokeWidth, themeColor);
            }
            catch (Exception ne)
            {
                ne.printStackTrace();
            }
		}
    	
    }

    /**
     * Styles the card background and button icons. The fill is always the theme background at the
     * stored opacity. With the decorator on, a non-zero stored custom colour becomes the stroke
     * unchanged and a zero colour falls back to red at that opacity; with it off, the stroke is
     * the theme stroke colour at that opacity. For example, opacity 50 gives alpha 50 * 255 / 100
     * = 127.
     */
    private void applyTheme(View shortcutView, BarStyle theme)
    {
        // Sync theme relative properties with parent view container
        GradientDrawable shape = (GradientDrawable) shortcutView.getBackground();
        // A background that is not a GradientDrawable makes the cast above throw; a missing
        // background skips only the shape styling.
        if (shape != null)
        {
            // Apply background opacity
            int opacity = Integer.parseInt(ShortcutCache.getValue(getContext(),
            		"KEY_OPACITY", "95"));
            int alpha = opacity * 255 / 100;
            
            if (holidayDecorator)
            {
            	int themeColor = CommonUtils.getIntPref(getContext(), Constants.CUSTOM_COLOR_KEY, -2039584);
            	
            	if( themeColor != 0 )
            	{
            		// Both calls in this class pass the shortcutView field, so shape2 and shape
            		// are the same drawable.
            		GradientDrawable shape2 = (GradientDrawable) this.shortcutView.getBackground();
            		shape2.setStroke(strokeWidth, themeColor);
            	}
            	else
            	{
            		shape.setStroke(strokeWidth, ColorUtils.setAlphaComponent(Color.RED, alpha));
            	}
            }
            else
            {
            	shape.setStroke(CommonUtils.dipToPx(shortcutView.getContext(), 1),
            			ColorUtils.setAlphaComponent(theme.strokeColor, alpha));
            }
            shape.setColor(ColorUtils.setAlphaComponent(theme.backgroundColor, alpha));
        }

        // getChildAt returns null for a button with no children, which skips tinting; a first
        // child that is not an ImageView makes the cast throw.
        ImageView expandIcon = (ImageView) expandButton.getChildAt(0);
        if (expandIcon != null)
        {
            expandIcon.setColorFilter(theme.primaryTextColor);
        }

        ImageView collapseIcon = (ImageView) collapseButton.getChildAt(0);
        if (collapseIcon != null)
        {
            collapseIcon.setColorFilter(theme.primaryTextColor);
        }
    }

    /**
     * Clears the container and, when dots are enabled and there are at least two categories, adds
     * one dot per category. currentPage is a category index, not a pager position; a value outside
     * 0 to size - 1, such as the -1 callers pass from circular position 0, leaves every dot
     * inactive.
     */
    private void buildIndicatorDots(LinearLayout container, int currentPage)
    {
        // Build dots on bullet indicator
        container.removeAllViews();

        // Don't show bullet for zero or one category
        if (showBulletIndicator && shortcutsByCategory.size() >= 2)
        {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = Math
                    .round(getResources().getDimension(R.dimen.pager_bullet_indicator_dot_margin));
            // Every dot shares one LayoutParams with equal left and right margins.
            lp.setMargins(margin, 0, margin, 0);

            GradientDrawable inactiveDot = (GradientDrawable) android.support.v4.content.ContextCompat.getDrawable(getContext(),
                    R.drawable.inactive_dot);
            GradientDrawable activeDot = (GradientDrawable) android.support.v4.content.ContextCompat.getDrawable(getContext(),
                    R.drawable.active_dot);
            // The active dot takes the theme background colour and inactive dots take the stroke
            // colour, as in setIndicatorItem.
            activeDot.setColor(theme.backgroundColor);
            inactiveDot.setColor(theme.strokeColor);

            // The dot count follows the category count, so the two wrapped pages of circular mode
            // get no dots.
            for (int i = 0; i < shortcutsByCategory.size(); i++)
            {
                ImageView bulletImageView = new ImageView(getContext());
                if (i == currentPage)
                {
                    bulletImageView.setImageDrawable(activeDot);
                }
                else
                {
                    bulletImageView.setImageDrawable(inactiveDot);
                }
                container.addView(bulletImageView, lp);
            }
        }
    }

    /**
     * Adds to the model only, without touching the pager, and returns 1 when the category had room
     * below Constants.LIMIT or 0 when it was full. An order above the last one is appended;
     * otherwise the shortcut goes before the first larger order, so orders [0, 2, 4] plus order 3
     * give [0, 2, 3, 4]. An absent category gets a new empty list first.
     */
    public int addShortcut(Shortcut controlShortcut)
    {
        List<Shortcut> shortcuts = shortcutsByCategory.get(controlShortcut.category);
        if (shortcuts == null)
        {
            shortcuts = new ArrayList<>();
            shortcutsByCategory.put(controlShortcut.category, shortcuts);
        }

        if (shortcuts.size() < Constants.LIMIT)
        {
            // -1 for an empty list means any order of 0 or more is appended.
            int controlOrder = (shortcuts.isEmpty()) ? -1 : shortcuts.get(shortcuts.size() - 1).order;
            if (controlShortcut.order > controlOrder)
            {
                shortcuts.add(controlShortcut);
            }
            else
            {
                for (int i = 0; i < shortcuts.size(); i++)
                {
                    if (controlShortcut.order < shortcuts.get(i).order)
                    {
                        shortcuts.add(i, controlShortcut);
                        break;
                    }
                }
            }
            return 1;
        }
        return 0;
    }

    /**
     * Fills table with the widget for the category and tags it with the category, so later calls
     * can find the live page with findViewWithTag. Without a table, it returns null when no pager
     * page carries that tag yet, which callers such as insertShortcut use to detect a missing
     * page.
     */
    public LinearLayout createPage(Shortcut.Category category, LinearLayout table)
    {
        // Returns null when the category has no shortcuts
        final List<Shortcut> shortcuts = shortcutsByCategory.get(category);
        if (shortcuts == null || shortcuts.isEmpty())
        {
            return null;
        }

        if (table == null)
        {
            // findViewWithTag returns only the first matching descendant.
            table = (LinearLayout) pager.findViewWithTag(category);
        }

        if (table != null)
        {
            table.removeAllViews();
            getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            shortcuts.get(0);

            // The weather, music and event widgets ignore the list; for them the list only has to
            // be non-empty for the page to be built.
            if (category == Shortcut.Category.WEATHER)
            {
                WeatherWidget view = new WeatherWidget(getContext());
                view.applyTheme(theme);
                table.addView(view);
            }
            else if (category == Shortcut.Category.MUSIC)
            {
                MusicShortcutView view = new MusicShortcutView(getContext());
                view.applyTheme(theme);
                table.addView(view);
            }
            else if (category == Shortcut.Category.EVENT)
            {
                DiceView view = new DiceView(getContext());
                view.applyStyle(theme);
                table.addView(view);
            }
            else if (category == Shortcut.Category.TOOL)
            {
                ToolCard card = new ToolCard(getContext(), shortcuts, category, theme);
                card.setShortcutClickListener(shortcutClickListener);
                table.addView(card);
            }
            else if( category == Shortcut.Category.CONTACT)
            {
            	LargeShortcutView view = new LargeShortcutView(getContext(), shortcuts, category, theme);
            	view.setShortcutClickListener(shortcutClickListener);
            	table.addView(view);
            }
            else
            {
                ShortcutGroupView shortcutGroup = new ShortcutGroupView(getContext(), shortcuts,
                        category, theme);
                shortcutGroup.setShortcutClickListener(shortcutClickListener);
                table.addView(shortcutGroup);
            }
            // The tag is set on tables passed in by the adapter too, which is how refreshTheme and
            // later createPage calls recognise the page.
            table.setTag(category);
        }
        return table;
    }

    /**
     * Acts only while marked expanded and clears the flag before animating, so a second call
     * during the slide does nothing. The bar moves by slideOffset over 300 ms, and onCollapsed
     * fires when the animation ends. Errors are logged and swallowed.
     */
    public void collapse()
    {
        try
        {
            if (getExpanded())
            {
                setExpanded(false);
                // xBy adds to the current position, whereas expand sets its start and end
                // translation outright.
                cardView.animate().xBy(slideOffset).setDuration(300)
                        .setListener(new Animator.AnimatorListener()
                        {
                            @Override
                            public void onAnimationStart(Animator animation)
                            {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation)
                            {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                if (collapseExpandListener != null)
                                {
                                    collapseExpandListener.onCollapsed();
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation)
                            {
                            }
                        }).start();
            }
        }
        catch (Exception ne)
        {
            ne.printStackTrace();
        }
    }

    /**
     * The mirror of collapse(). The card is put where a collapse leaves it, slideOffset pixels
     * away, and slides back to its resting place over 300 ms. The first expand follows a hide
     * without any move, so the start is set here rather than taken from the current position.
     */
    public void expand()
    {
        try
        {
            if (!getExpanded())
            {
                setExpanded(true);
                cardView.setTranslationX(slideOffset);
                // HolidayAnimationListener fires onExpanded when the slide starts.
                cardView.animate().translationX(0).setDuration(300)
                        .setListener(new HolidayAnimationListener(this)).start();
            }
        }
        catch (Exception ne)
        {
            ne.printStackTrace();
        }
    }

    /**
     * Read under expandLock, so a value written by setExpanded on another thread is visible here.
     */
    public boolean getExpanded()
    {
        synchronized (expandLock)
        {
            return expanded;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        try
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is ignored here.
            getContext().unregisterReceiver(themeReceiver);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Maps pager positions to categories and builds each page through createPage. In circular mode
     * with n > 1 categories there are n + 2 positions: position 0 repeats the last category and
     * position n + 1 repeats the first.
     */
    public final class ShortcutPagerAdapter extends PagerAdapter
    {

        Context context;

        public ShortcutPagerAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // For example, 3 categories with circular scrolling give 5 positions; a single
            // category gives 1 position in either mode.
            int shortcutCount = shortcutsByCategory.size();
            if (circularScroll && shortcutCount > 1)
            {
                shortcutCount += 2;
            }

            return shortcutCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            int realPosition = position;

            // With 3 categories, positions 0 to 4 map to category indices 2, 0, 1, 2, 0.
            if (circularScroll && shortcutsByCategory.size() > 1)
            {
                if (position == 0)
                {
                    realPosition = shortcutsByCategory.size() - 1;
                }
                else if (position == shortcutsByCategory.size() + 1)
                {
                    realPosition = 0;
                }
                else
                {
                    realPosition = position - 1;
                }
            }

            final LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching, then added to the container below, as PagerAdapter
            // expects.
            LinearLayout containerView = (LinearLayout) mInflater.inflate(R.layout.shortcut_lg_pager,
                    container, false);

            Shortcut.Category pageCategory = CommonUtils.getPageByIndex(getContext(),
                    shortcutsByCategory.keySet(), realPosition);
            // The return value is ignored; for a category with no shortcuts the inflated page
            // stays empty but is still added.
            createPage(pageCategory, containerView);

            if (containerView != null)
            {
                container.addView(containerView);
            }

            return containerView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the page view itself, matching isViewFromObject, which treats the returned
            // view as the page key.
            container.removeView((LinearLayout) object);
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Recreate every page when the data set changes
            return POSITION_NONE;
        }
    }

    // Callbacks for collapsing and expanding the bar
    public interface CollapseExpandListener
    {
        void onCollapsed();

        void onExpanded();
    }

    /**
     * Drops the category, has the adapter rebuild its pages and redraws the dots; the pager's
     * current item is not set here. For example, with circular scrolling, 3 categories and current
     * item 3, removal leaves 2 categories, 3 > 2 lowers the position to 2, and dot 2 - 1 = 1, the
     * last of two dots, is lit.
     */
    public void removeCategory(Shortcut.Category category)
    {
        if (!shortcutsByCategory.containsKey(category))
        {
            return;
        }

        int currentPosition = pager.getCurrentItem();
        shortcutsByCategory.remove(category);
        pagerAdapter.notifyDataSetChanged();
        if (currentPosition > shortcutsByCategory.size())
        {
            currentPosition -= 1;
        }
        if (circularScroll && shortcutsByCategory.size() > 1)
        {
            buildIndicatorDots(bulletIndicator, currentPosition - 1);
        }
        else
        {
            buildIndicatorDots(bulletIndicator, currentPosition);
        }
    }

    /**
     * Unlike replaceShortcut, controlOrder is matched against Shortcut.order and only the first
     * match is removed. The live page is rebuilt, and when the list ends up empty or the category
     * was absent, the category is dropped and the pager and dots are refreshed as in
     * removeCategory.
     */
    public void removeShortcut(Shortcut.Category category, int controlOrder)
    {
        List<Shortcut> targetCategory = shortcutsByCategory.get(category);
        if (targetCategory != null)
        {
            for (int i = 0; i < targetCategory.size(); i++)
            {
                if (targetCategory.get(i).order == controlOrder)
                {
                    targetCategory.remove(i);
                    break;
                }
            }
        }

        createPage(category, null);
        if ((targetCategory == null || targetCategory.isEmpty()))
        {
            int currentPosition = pager.getCurrentItem();
            shortcutsByCategory.remove(category);
            pagerAdapter.notifyDataSetChanged();
            if (currentPosition > shortcutsByCategory.size())
            {
                currentPosition -= 1;
            }
            if (circularScroll && shortcutsByCategory.size() > 1)
            {
                buildIndicatorDots(bulletIndicator, currentPosition - 1);
            }
            else
            {
                buildIndicatorDots(bulletIndicator, currentPosition);
            }
        }
    }

    /**
     * Moves one shortcut to newOrder and shifts the ones between by one to close the gap, then
     * re-sorts. For example, orders [0, 1, 2, 3, 4] moving 1 to 3 turn 1 into 3, 2 into 1 and 3
     * into 2, and after sorting the list is again ordered 0 to 4. Each item is tested once against
     * its original order, so the moved item is not shifted again.
     */
    public void moveShortcut(Shortcut.Category category, int oldOrder, int newOrder)
    {
        List<Shortcut> targetCategory = shortcutsByCategory.get(category);
        if (targetCategory != null)
        {
            if (oldOrder < newOrder)
            {
                for (int i = 0; i < targetCategory.size(); i++)
                {
                    Shortcut movingShortcut = targetCategory.get(i);
                    if (movingShortcut.order == oldOrder)
                    {
                        movingShortcut.order = newOrder;
                    }
                    else if (movingShortcut.order > oldOrder && movingShortcut.order <= newOrder)
                    {
                        movingShortcut.order -= 1;
                    }
                }
            }
            else
            {
                for (int i = targetCategory.size() - 1; i >= 0; i--)
                {
                    Shortcut movingShortcut = targetCategory.get(i);
                    if (movingShortcut.order == oldOrder)
                    {
                        movingShortcut.order = newOrder;
                    }
                    else if (movingShortcut.order < oldOrder && movingShortcut.order >= newOrder)
                    {
                        movingShortcut.order += 1;
                    }
                }
            }
            // Restores the ascending order that addShortcut and insertShortcut rely on for their
            // search.
            Collections.sort(targetCategory, new ControlOrderComparator());
        }

        // Runs even for an absent category, where createPage simply returns null.
        createPage(category, null);
    }

    /**
     * controlOrder is used as a list index here, not matched against Shortcut.order. Only icon,
     * bgColor, packageName and label are copied, and the page is not rebuilt.
     */
    public void replaceShortcut(Shortcut.Category category, int controlOrder, Shortcut replacement)
    {
        // If the shortcut exists at the given position, update its data
        try
        {
            List<Shortcut> items = shortcutsByCategory.get(category);

            // For an absent category items is null and this call throws; a negative controlOrder
            // passes this test and items.get throws. Both end in the catch below, which logs the
            // error and changes nothing.
            if (controlOrder < items.size())
            {
                if (items != null)
                {
                    // Retrieve existing row at order position
                    Shortcut target = items.get(controlOrder);

                    target.icon = replacement.icon;
                    target.bgColor = replacement.bgColor;
                    target.packageName = replacement.packageName;
                    target.label = replacement.label;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unlike addShortcut, the limit is tested against the shortcut's order rather than the list
     * size, and an equal order replaces the existing entry in place. For example, orders [0, 2, 4]
     * plus a new order 2 swap out the old one, and order 3 goes in before 4. An order at or above
     * Constants.LIMIT is not stored, but the page is still refreshed.
     */
    public void insertShortcut(Shortcut.Category category, Shortcut shortcut)
    {
        List<Shortcut> shortcuts = shortcutsByCategory.get(category);
        if (shortcuts == null)
        {
            shortcuts = new ArrayList<>();
            shortcutsByCategory.put(category, shortcuts);
        }

        if (shortcut.order < Constants.LIMIT)
        {
            int controlOrder = (shortcuts.isEmpty()) ? -1 : shortcuts.get(shortcuts.size() - 1).order;
            // If order is greater than all other shortcut order ,
            // append it to the tail of list
            if (shortcut.order > controlOrder)
            {
                shortcuts.add(shortcut);
            }
            else
            {
                for (int i = 0; i < shortcuts.size(); i++)
                {
                    if (shortcut.order == shortcuts.get(i).order)
                    {
                        shortcuts.remove(i);
                        shortcuts.add(i, shortcut);
                        break;
                    }
                    else if (shortcut.order < shortcuts.get(i).order)
                    {
                        shortcuts.add(i, shortcut);
                        break;
                    }
                }
            }
        }

        LinearLayout cardPage = createPage(category, null);
        // A null page means the pager has no page for this category yet, such as a category just
        // created above, so the adapter is told to rebuild its pages.
        if (cardPage == null)
        {
            // Refresh indicator dot
            int currentPosition = pager.getCurrentItem();

            pagerAdapter.notifyDataSetChanged();
            if (circularScroll && shortcutsByCategory.size() > 1)
            {
                // Position 1 in circular mode is the first category, hence the minus one.
                buildIndicatorDots(bulletIndicator, currentPosition - 1);
            }
            else
            {
                buildIndicatorDots(bulletIndicator, currentPosition);
            }
        }
    }

    /**
     * Written under expandLock so getExpanded sees the latest value.
     */
    public void setExpanded(boolean expand)
    {
        synchronized (expandLock)
        {
            this.expanded = expand;
        }

    }

    /**
     * Reloads the icon of the first shortcut in the category whose package name matches, ignoring
     * case, then updates both the model and the live page view if one exists; later matches are
     * left unchanged.
     */
    public void refreshShortcutIcon(Shortcut.Category category, String packageName)
    {
        List<Shortcut> items = shortcutsByCategory.get(category);
        if (items != null && items.size() > 0)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Shortcut item = items.get(i);
                if (item.packageName.equalsIgnoreCase(packageName))
                {
                    Drawable newIcon = CommonUtils.getPageIcon(getContext(), category, item.order);
                    List<Shortcut> targetCategory = shortcutsByCategory.get(category);
                    if (targetCategory != null && targetCategory.size() > i)
                    {
                        targetCategory.get(i).icon = newIcon;
                    }
                    LinearLayout table = (LinearLayout) pager.findViewWithTag(category);
                    if (table != null)
                    {
                        // Item views are looked up by the tag "icon" plus the order, for example
                        // "icon3" for order 3; no view is changed when none carries that tag.
                        View itemView = table.findViewWithTag("icon" + item.order);
                        if (itemView != null)
                        {
                            ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
                            icon.setImageDrawable(newIcon);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * An empty list is ignored rather than clearing the category. The map keeps the caller's list
     * object, so later changes to that list change what the pages show on their next rebuild.
     */
    public void setCategoryShortcuts(Shortcut.Category category, List<Shortcut> shortcuts)
    {
        if (!shortcuts.isEmpty())
        {
            // Save the reference of current page, the page index will changes
            // after the data set change is notified
            int currentPosition = pager.getCurrentItem();
            shortcutsByCategory.remove(category);
            shortcutsByCategory.put(category, shortcuts);
            pagerAdapter.notifyDataSetChanged();
            if (circularScroll && shortcutsByCategory.size() > 1)
            {
                buildIndicatorDots(bulletIndicator, currentPosition - 1);
            }
            else
            {
                buildIndicatorDots(bulletIndicator, currentPosition);
            }
        }
    }

    /**
     * The pager and the dots are rebuilt as setLayoutExpanded does, because the page count and
     * the first position depend on circular scrolling.
     */
    public void setCircularScroll(boolean circularScroll)
    {
        this.circularScroll = circularScroll;
        // Keeps the controller's looping flag equal to this class's field.
        pagerController.looping = circularScroll;
        setLayoutExpanded(layoutExpanded);
    }

    /**
     * Only one listener is held; passing null stops the callbacks.
     */
    public void setCollapseExpandListener(CollapseExpandListener listener)
    {
        collapseExpandListener = listener;
    }

    /**
     * Lights the dot at index and dims the rest. It updates the dots buildIndicatorDots already
     * made, so an index outside their range leaves every dot dim, and new drawables are fetched on
     * each call.
     */
    public void setIndicatorItem(int index)
    {
        // Highlight the dot of the current page
        if (showBulletIndicator && shortcutsByCategory.size() >= 2)
        {
            GradientDrawable inactiveDot = (GradientDrawable) android.support.v4.content.ContextCompat.getDrawable(getContext(),
                    R.drawable.inactive_dot);
            GradientDrawable activeDot = (GradientDrawable) android.support.v4.content.ContextCompat.getDrawable(getContext(),
                    R.drawable.active_dot);
            
            activeDot.setColor(theme.backgroundColor);
            inactiveDot.setColor(theme.strokeColor);

            for (int i = 0; i < bulletIndicator.getChildCount(); i++)
            {
                ImageView imageView = (ImageView) bulletIndicator.getChildAt(i);
                if (i != index)
                {
                    imageView.setImageDrawable(inactiveDot);
                }
                else
                {
                    imageView.setImageDrawable(activeDot);
                }
            }
        }
    }

    /**
     * Sets the slide direction, button visibility and padding for the chosen mode, then reattaches
     * the adapter so every page is built again, redraws the dots from dot 0, and in circular mode
     * with more than one category jumps to position 1, the first real category.
     */
    public void setLayoutExpanded(boolean layoutExpanded)
    {
        this.layoutExpanded = layoutExpanded;
        if (layoutExpanded)
        {
            // Math.abs keeps the magnitude across repeated calls: a slideOffset of 120 becomes
            // -120 when collapsed and 120 again when expanded.
            slideOffset = Math.abs(slideOffset);
            expandButton.setVisibility(View.GONE);
            collapseButton.setVisibility((showCollapseButton) ? View.VISIBLE : View.GONE);
            pager.setPadding(CommonUtils.dipToPx(getContext(), 15), 0, 0, 0);
        }
        else
        {
            slideOffset = 0 - Math.abs(slideOffset);
            expandButton.setVisibility((showCollapseButton) ? View.VISIBLE : View.GONE);
            collapseButton.setVisibility(View.GONE);
            pager.setPadding(0, 0, CommonUtils.dipToPx(getContext(), 15), 0);
        }

        // Setting null first makes the pager drop its current pages, so the same adapter builds
        // them all again.
        pager.setAdapter(null);
        pager.setAdapter(pagerAdapter);
        buildIndicatorDots(bulletIndicator, 0);
        if (circularScroll && shortcutsByCategory.size() > 1)
        {
            // The jump is not animated; position 0 is the wrapped copy of the last category.
            pager.setCurrentItem(1, false);
        }
    }

    /**
     * Applies the given opacity now without storing it, so applyTheme and the receiver still use
     * KEY_OPACITY. The stroke rules match applyTheme. For example, 100 gives alpha 255 and 0 gives
     * a fully transparent fill.
     */
    public void setOpacity(int opacity)
    {
        GradientDrawable shape = (GradientDrawable) shortcutView.getBackground();
        if (shape != null)
        {
            int alpha = opacity * 255 / 100;
            
            if (holidayDecorator)
            {
            	int themeColor = CommonUtils.getIntPref(getContext(), Constants.CUSTOM_COLOR_KEY, -2039584);
            	
            	if( themeColor != 0 )
            	{
            		GradientDrawable shape2 = (GradientDrawable) shortcutView.getBackground();
            		shape2.setStroke(strokeWidth, themeColor);
            	}
            	else
            	{
            		shape.setStroke(strokeWidth, ColorUtils.setAlphaComponent(Color.RED, alpha));
            	}
            }
            else
            {
            	shape.setStroke(CommonUtils.dipToPx(shortcutView.getContext(), 1),
            			ColorUtils.setAlphaComponent(theme.strokeColor, alpha));
            }
            shape.setColor(ColorUtils.setAlphaComponent(theme.backgroundColor, alpha));
        }
    }

    /**
     * Only pages built after this call receive the new listener, since createPage hands it out at
     * build time.
     */
    public void setShortcutClickListener(CategoryListener listener)
    {
        shortcutClickListener = listener;
    }

    // Sync style among all child views and itself
    public void refreshTheme()
    {
        Context context = getContext();
        int styleRes = CommonUtils.getThemeStyle(ShortcutCache.getValue(context,
                "BAR_THEME", "LIGHT"));
        if (theme == null)
        {
            theme = new BarStyle(context, styleRes);
        }
        else
        {
            if (styleRes == theme.styleRes)
            {
                return;
            }

            // The existing BarStyle object is reloaded in place rather than replaced.
            theme.loadStyle(context, styleRes);
        }

        applyTheme(shortcutView, theme);

        // Only pages the pager currently holds as children are updated here; pages built later
        // pick up the theme through createPage.
        int pages = pager.getChildCount();
        for (int i = 0; i < pages; i++)
        {
            // Only music, weather, event and tool pages are restyled here; contact and group pages
            // keep their old styling until rebuilt.
            LinearLayout pageItem = (LinearLayout) pager.getChildAt(i);
            if (Shortcut.Category.MUSIC == pageItem.getTag())
            {
                MusicShortcutView musicCard = (MusicShortcutView) pageItem.getChildAt(0);
                if (musicCard != null)
                {
                    musicCard.applyTheme(theme);
                }
            }
            else if (Shortcut.Category.WEATHER == pageItem.getTag())
            {
                WeatherWidget weatherCard = (WeatherWidget) pageItem.getChildAt(0);
                if (weatherCard != null)
                {
                    weatherCard.applyTheme(theme);
                }
            }
            else if (Shortcut.Category.EVENT == pageItem.getTag())
            {
                DiceView calCard = (DiceView) pageItem.getChildAt(0);
                if (calCard != null)
                {
                    calCard.applyStyle(theme);
                }
            }
            else if (Shortcut.Category.TOOL == pageItem.getTag())
            {
                ToolCard toolCard = (ToolCard) pageItem.getChildAt(0);
                if (toolCard != null)
                {
                    toolCard.setTheme(theme);
                }
            }
        }

        // Dot index is pager position minus one in circular mode, as in the other dot refreshes.
        if (shortcutsByCategory.size() > 1 && circularScroll)
        {
            setIndicatorItem(pager.getCurrentItem() - 1);
        }
        else
        {
            setIndicatorItem(pager.getCurrentItem());
        }
    }

    /**
     * Assigned in initViews; setCircularScroll writes its looping field.
     */
    public LoopPageChangeListener pagerController;
}
