/*
 * Turns bracketed text codes such as [e1] into inline images. Each public constant is one code.
 * The static block pairs each code with the drawable of the same number through addPattern, which
 * fills the emoticons map before any caller can reach getSmiledText. getSmiledText copies the text
 * into a new Spannable and hands it to addSmiles, which scans it once per code and places an
 * ImageSpan over every match.
 */
package com.quavenia.mcs.agentdemo.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.quavenia.mcs.agent.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SmileUtils 默认表情管理类: the text code of each expression_N and its R.drawable.expression_N.
 * JXInputMenuLayout reads the expression_N fields by reflection.
 */
public class SmileUtils {

    /**
     * The codes are plain strings; addPattern quotes them, so the brackets match literally and not
     * as a regex character class.
     */
    public static final String expression_1 = "[e1]";
    public static final String expression_2 = "[e2]";
    public static final String expression_3 = "[e3]";
    public static final String expression_4 = "[e4]";
    public static final String expression_5 = "[e5]";
    public static final String expression_6 = "[e6]";
    public static final String expression_7 = "[e7]";
    public static final String expression_8 = "[e8]";
    public static final String expression_9 = "[e9]";
    public static final String expression_10 = "[e10]";
    public static final String expression_11 = "[e11]";
    public static final String expression_12 = "[e12]";
    public static final String expression_13 = "[e13]";
    public static final String expression_14 = "[e14]";
    public static final String expression_15 = "[e15]";
    public static final String expression_16 = "[e16]";
    public static final String expression_17 = "[e17]";
    public static final String expression_18 = "[e18]";
    public static final String expression_19 = "[e19]";
    public static final String expression_20 = "[e20]";
    public static final String expression_21 = "[e21]";
    public static final String expression_22 = "[e22]";
    public static final String expression_23 = "[e23]";
    public static final String expression_24 = "[e24]";
    public static final String expression_25 = "[e25]";
    public static final String expression_26 = "[e26]";
    public static final String expression_27 = "[e27]";
    public static final String expression_28 = "[e28]";
    public static final String expression_29 = "[e29]";
    public static final String expression_30 = "[e30]";
    public static final String expression_31 = "[e31]";
    public static final String expression_32 = "[e32]";
    public static final String expression_33 = "[e33]";
    public static final String expression_34 = "[e34]";
    public static final String expression_35 = "[e35]";

    /**
     * Shared factory; newSpannable builds a fresh Spannable on each call.
     */
    private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

    /**
     * Maps a literal-code Pattern to its drawable id. As a HashMap it tries the codes in no set
     * order, which does not matter because no code matches inside another: in [e10], the [e1]
     * pattern fails at the 0.
     */
    private static final Map<Pattern, Integer> emoticons = new HashMap<Pattern, Integer>();

    static {
        // Thirty-five pairs, each linking code number N to R.drawable.expression_N; a new
        // expression needs both a constant and a drawable.
        addPattern(expression_1, R.drawable.expression_1);
        addPattern(expression_2, R.drawable.expression_2);
        addPattern(expression_3, R.drawable.expression_3);
        addPattern(expression_4, R.drawable.expression_4);
        addPattern(expression_5, R.drawable.expression_5);
        addPattern(expression_6, R.drawable.expression_6);
        addPattern(expression_7, R.drawable.expression_7);
        addPattern(expression_8, R.drawable.expression_8);
        addPattern(expression_9, R.drawable.expression_9);
        addPattern(expression_10, R.drawable.expression_10);
        addPattern(expression_11, R.drawable.expression_11);
        addPattern(expression_12, R.drawable.expression_12);
        addPattern(expression_13, R.drawable.expression_13);
        addPattern(expression_14, R.drawable.expression_14);
        addPattern(expression_15, R.drawable.expression_15);
        addPattern(expression_16, R.drawable.expression_16);
        addPattern(expression_17, R.drawable.expression_17);
        addPattern(expression_18, R.drawable.expression_18);
        addPattern(expression_19, R.drawable.expression_19);
        addPattern(expression_20, R.drawable.expression_20);
        addPattern(expression_21, R.drawable.expression_21);
        addPattern(expression_22, R.drawable.expression_22);
        addPattern(expression_23, R.drawable.expression_23);
        addPattern(expression_24, R.drawable.expression_24);
        addPattern(expression_25, R.drawable.expression_25);
        addPattern(expression_26, R.drawable.expression_26);
        addPattern(expression_27, R.drawable.expression_27);
        addPattern(expression_28, R.drawable.expression_28);
        addPattern(expression_29, R.drawable.expression_29);
        addPattern(expression_30, R.drawable.expression_30);
        addPattern(expression_31, R.drawable.expression_31);
        addPattern(expression_32, R.drawable.expression_32);
        addPattern(expression_33, R.drawable.expression_33);
        addPattern(expression_34, R.drawable.expression_34);
        addPattern(expression_35, R.drawable.expression_35);
    }

    private static void addPattern(String smile, int resource) {
        // Pattern.quote escapes the code, so [e1] matches only those four characters.
        emoticons.put(Pattern.compile(Pattern.quote(smile)), resource);
    }

    /**
     * 将表情字符替换为图片, with the same overlap rule as WechatExpUtils.addSmiles.
     */
    private static boolean addSmiles(Context context, Spannable spannable) {
        boolean hasChanges = false;
        for (Entry<Pattern, Integer> entry : emoticons.entrySet()) {
            // Matching runs on the spannable itself, so spans set for earlier codes stay in place
            // while later codes are scanned.
            Matcher matcher = entry.getKey().matcher(spannable);
            while (matcher.find()) {
                boolean set = true;
                // Looks at the image spans touching the match. Spans lying wholly inside it are
                // removed so the new span replaces them. A span that reaches past either end keeps
                // its place, and this match is skipped.
                for (ImageSpan span : spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class)) {
                    if (spannable.getSpanStart(span) >= matcher.start() && spannable.getSpanEnd(span) <= matcher.end()) {
                        spannable.removeSpan(span);
                    } else {
                        set = false;
                        break;
                    }
                }
                // Example: running again on text whose [e2] at 5..9 already has a span removes
                // that span and sets a fresh one, while a span over 3..9 would block it.
                if (set) {
                    hasChanges = true;
                    // Exclusive on both ends, so text typed at the code's edges does not join the
                    // image.
                    spannable.setSpan(new ImageSpan(context, entry.getValue()), matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // True if at least one span was set; getSmiledText ignores it.
        return hasChanges;
    }

    /**
     * 获取带表情图片的文本
     */
    public static Spannable getSmiledText(Context context, CharSequence text) {
        // Null text becomes an empty spannable; the caller's text is copied, not changed.
        Spannable spannable = spannableFactory.newSpannable(text == null ? "" : text);
        addSmiles(context, spannable);
        return spannable;
    }
}
