package com.raven.fieldforce.base;

/**
 * Told when a LinkSpan is tapped, with the span's text and id.
 */
public interface OnLinkClickListener {
    void onLinkClick(String text, int spanId);
}
