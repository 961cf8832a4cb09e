package com.raven.fieldforce.base;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A tappable piece of text that reports its text and id to an OnLinkClickListener.
 */
public class LinkSpan extends ClickableSpan {
    private final String text;
    private final int spanId;
    private final boolean underline;
    private OnLinkClickListener listener;

    public LinkSpan(String text, int spanId, boolean underline) {
        this.text = text;
        this.spanId = spanId;
        this.underline = underline;
    }

    public void setListener(OnLinkClickListener listener) {
        this.listener = listener;
    }

    /**
     * Spans in a TextView are tappable only with a LinkMovementMethod. The highlight is cleared so
     * a tap does not leave the link painted.
     */
    public static void enableLinks(TextView textView) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onLinkClick(text, spanId);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(underline);
    }
}
