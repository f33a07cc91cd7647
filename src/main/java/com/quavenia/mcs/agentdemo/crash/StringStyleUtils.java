/*
 * Wraps the whole text in one TextAppearanceSpan built from the given style resource; an empty
 * string gets a zero-length span.
 */
package com.quavenia.mcs.agentdemo.crash;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

public class StringStyleUtils {
    public static SpannableString format(Context context, String text, int style) {
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new TextAppearanceSpan(context, style), 0, text.length(), 0);
        return ss;
    }
}
