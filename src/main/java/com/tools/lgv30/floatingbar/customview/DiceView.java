/*
 * Shortcut panel with two tappable tiles: one rolls a die and shows the matching face icon, the
 * other draws a number shown as two digits. Both results are saved as int preferences and read
 * back on construction, so a rebuilt panel shows the last results. Each tile bounces on touch, and
 * applyStyle tints the title, number and icon with the bar style's primary text color.
 */
package com.tools.lgv30.floatingbar.customview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.c.BarStyle;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;

/**
 * DiceView.java
 *
 * Dice and random number view.
 */
public final class DiceView extends RelativeLayout implements View.OnTouchListener {

    /**
     * Title text
     */
    private TextView titleText;

    /**
     * Random number text
     */
    private TextView randomNumText;

    /**
     * Dice icon
     */
    private ImageView diceIcon;

    /**
     * Needed context object
     */
    private Context context;

    /**
     * Root view of this view.
     */
    private View root;

    /**
     * Constructs the view with given context
     *
     * @param context needed context object
     */
    public DiceView(final Context context) {

        // Passing a null attribute set means this view is only built in code, not inflated from
        // XML.
        super(context, null);
        this.context = context;
        try {

            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent the root's own XML layout attributes are not applied; addView
            // then gives it RelativeLayout's default wrap-content params.
            root = layoutInflater.inflate(R.layout.shortcut_lgv30_random, null);
            addView(root);

            diceIcon = (ImageView)root.findViewById(R.id.icon_dice);
            randomNumText = (TextView)root.findViewById(R.id.tv_random_num);
            titleText = (TextView)root.findViewById(R.id.tv_title);

            // The thumbnail fields are declared further down the class.
            thumbnail = (RelativeLayout)root.findViewById(R.id.thumbnail);
            thumbnailTwo = (RelativeLayout)root.findViewById(R.id.thumbnail2);
            // onTouch returns false, so after the bounce starts the touch still reaches the click
            // listeners set below.
            thumbnail.setOnTouchListener(this);
            thumbnailTwo.setOnTouchListener(this);

            // When nothing has been saved yet, the defaults 6 and 66 are used, so a first display
            // shows face six and "66".
            int diceValue = CommonUtils.getIntPref(this.context, Constants.DICE_VALUE_KEY, 6);
            int diceValueAlt = CommonUtils.getIntPref(this.context, Constants.DICE_VALUE_ALT_KEY, 66);
            this.showDice(diceValue);
            // Single-digit values get a leading zero, so 7 shows as "07" while 42 shows as "42".
            if (diceValueAlt < 10) {

                randomNumText.setText("0" + diceValueAlt);

            } else {

                randomNumText.setText(String.valueOf(diceValueAlt));

            }

            this.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    getDice();

                }
            });

            this.thumbnailTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    getRandomNum();

                }
            });

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Shows a new dice icon according to provided value
     *
     * @param diceValue dice value (1-6)
     */
    private void showDice(final int diceValue) {

        // Any value outside 1 to 6 falls through to the default case and shows the six face.
        switch (diceValue) {

            case 1:
                diceIcon.setImageResource(R.drawable.ic_dice_1);
                break;
            case 2:
                diceIcon.setImageResource(R.drawable.ic_dice_2);
                break;
            case 3:
                diceIcon.setImageResource(R.drawable.ic_dice_3);
                break;
            case 4:
                diceIcon.setImageResource(R.drawable.ic_dice_4);
                break;
            case 5:
                diceIcon.setImageResource(R.drawable.ic_dice_5);
                break;
            case 6:
                diceIcon.setImageResource(R.drawable.ic_dice_6);
                break;
            default:
                diceIcon.setImageResource(R.drawable.ic_dice_6);
                break;

        }

    }

    /**
     * Applies the current style to the view
     *
     * @param style current style
     */
    public final void applyStyle(final BarStyle style) {

        // A null style leaves the current colors unchanged.
        if (style != null) {

            this.titleText.setTextColor(style.primaryTextColor);
            this.randomNumText.setTextColor(style.primaryTextColor);
            // SRC_ATOP tints only the icon's opaque pixels, keeping its shape while changing its
            // color.
            this.diceIcon.setColorFilter(style.primaryTextColor, PorterDuff.Mode.SRC_ATOP);

        }

    }

    RelativeLayout thumbnail, thumbnailTwo;

    /**
     * Gets a random dice value and apply to the view.
     */
    public void getDice() {

        // The result is shown and saved as returned; if it falls outside 1 to 6, showDice displays
        // face six while the raw value is stored.
        int randomNum = CommonUtils.randomUpTo(6);
        this.showDice(randomNum);
        CommonUtils.putIntPref(context, Constants.DICE_VALUE_KEY, randomNum);

    }

    /**
     * Gets a random number.
     */
    public void getRandomNum() {

        // The value is saved before display and padded with the same rule the constructor uses, so
        // a reload shows identical text.
        int rand = CommonUtils.randomUpTo(99);
        CommonUtils.putIntPref(context, Constants.DICE_VALUE_ALT_KEY, rand);
        if (rand < 10) {

            randomNumText.setText("0" + rand);

        } else {

            randomNumText.setText(String.valueOf(rand));

        }

    }

    /**
     * Returning false does not consume the event, so click handling still runs after the bounce.
     */
    public boolean onTouch(View view, MotionEvent event) {

        CommonUtils.startBounceAnimation(view, context);
        return false;

    }
}
