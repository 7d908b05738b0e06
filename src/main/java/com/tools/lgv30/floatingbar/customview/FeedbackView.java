package com.tools.lgv30.floatingbar.customview;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tools.lgv30.floatingbar.R;

/**
 * FeedbackView.java
 * <p/>
 * Feedback view
 */
public final class FeedbackView extends RelativeLayout {

    /**
     * Constructs a new feedback view with context
     *
     * @param context needed context object
     */
    public FeedbackView(final Context context) {

        super(context);
        // The layout is inflated straight into this view as its parent.
        inflate(context, R.layout.feedback, this);

    }

    /**
     * Gets the written feedback
     *
     * @return feedback content
     */
    public final String getContent() {

        TextView content = (TextView)this.findViewById(R.id.feedback_content);
        // A null text gives an empty string, so callers never get null.
        return content.getText() == null ? "" : content.getText().toString();

    }

}
