/*
 * Turns chat text into a Spannable where known emoticon tokens are drawn as images. A static block
 * compiles each of the 120 wechat_N token strings into a literal-match Pattern and maps it to the
 * drawable of the same number. That map is filled once at class load and afterwards only read.
 * getSmiledText wraps the text and hands it to addSmiles, which scans for every pattern and
 * attaches an ImageSpan over each match. containsKey runs the same patterns and reports only
 * whether any token occurs.
 */
package com.quavenia.mcs.agentdemo.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.Spannable.Factory;
import android.text.style.ImageSpan;

import com.quavenia.mcs.agent.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WechatExpUtils 表情管理类
 */
public class WechatExpUtils {

    /**
     * Tokens wechat_1 to wechat_100 are plain text made of a slash, a colon and a short tail. Many
     * tails hold regex metacharacters such as ")", "|", "$", "+", "?" and "*", which is why
     * addPattern quotes each token before compiling it.
     */
    public static final String wechat_1 = "/::)";
    public static final String wechat_2 = "/::~";
    public static final String wechat_3 = "/::B";
    public static final String wechat_4 = "/::|";
    public static final String wechat_5 = "/:8-)";
    public static final String wechat_6 = "/::<";
    public static final String wechat_7 = "/::$";
    public static final String wechat_8 = "/::X";
    public static final String wechat_9 = "/::Z";
    public static final String wechat_10 = "/::'(";
    public static final String wechat_11 = "/::-|";
    public static final String wechat_12 = "/::@";
    public static final String wechat_13 = "/::P";
    public static final String wechat_14 = "/::D";
    public static final String wechat_15 = "/::O";
    public static final String wechat_16 = "/::(";
    public static final String wechat_17 = "/::+";
    public static final String wechat_18 = "/:--b";
    public static final String wechat_19 = "/::Q";
    public static final String wechat_20 = "/::T";
    public static final String wechat_21 = "/:,@P";
    public static final String wechat_22 = "/:,@-D";
    public static final String wechat_23 = "/::d";
    public static final String wechat_24 = "/:,@o";
    public static final String wechat_25 = "/::g";
    public static final String wechat_26 = "/:|-)";
    public static final String wechat_27 = "/::!";
    public static final String wechat_28 = "/::L";
    public static final String wechat_29 = "/::>";
    public static final String wechat_30 = "/::,@";
    public static final String wechat_31 = "/:,@f";
    public static final String wechat_32 = "/::-S";
    public static final String wechat_33 = "/:?";
    public static final String wechat_34 = "/:,@x";
    public static final String wechat_35 = "/:,@@";
    public static final String wechat_36 = "/::8";
    public static final String wechat_37 = "/:,@!";
    public static final String wechat_38 = "/:!!!";
    public static final String wechat_39 = "/:xx";
    public static final String wechat_40 = "/:bye";
    public static final String wechat_41 = "/:wipe";
    public static final String wechat_42 = "/:dig";
    public static final String wechat_43 = "/:handclap";
    public static final String wechat_44 = "/:&-(";
    public static final String wechat_45 = "/:B-)";
    public static final String wechat_46 = "/:<@";
    public static final String wechat_47 = "/:@>";
    public static final String wechat_48 = "/::-O";
    public static final String wechat_49 = "/:>-|";
    public static final String wechat_50 = "/:P-(";
    public static final String wechat_51 = "/::'|";
    public static final String wechat_52 = "/:X-)";
    public static final String wechat_53 = "/::*";
    public static final String wechat_54 = "/:@x";
    public static final String wechat_55 = "/:8*";
    public static final String wechat_56 = "/:pd";
    public static final String wechat_57 = "/:<W>";
    public static final String wechat_58 = "/:beer";
    public static final String wechat_59 = "/:basketb";
    public static final String wechat_60 = "/:oo";
    public static final String wechat_61 = "/:coffee";
    public static final String wechat_62 = "/:eat";
    public static final String wechat_63 = "/:pig";
    public static final String wechat_64 = "/:rose";
    public static final String wechat_65 = "/:fade";
    public static final String wechat_66 = "/:showlove";
    public static final String wechat_67 = "/:heart";
    public static final String wechat_68 = "/:break";
    public static final String wechat_69 = "/:cake";
    public static final String wechat_70 = "/:li";
    public static final String wechat_71 = "/:bome";
    public static final String wechat_72 = "/:kn";
    public static final String wechat_73 = "/:footb";
    public static final String wechat_74 = "/:ladybug";
    public static final String wechat_75 = "/:shit";
    public static final String wechat_76 = "/:moon";
    public static final String wechat_77 = "/:sun";
    public static final String wechat_78 = "/:gift";
    public static final String wechat_79 = "/:hug";
    public static final String wechat_80 = "/:strong";
    public static final String wechat_81 = "/:weak";
    public static final String wechat_82 = "/:share";
    public static final String wechat_83 = "/:v";
    public static final String wechat_84 = "/:@)";
    public static final String wechat_85 = "/:jj";
    public static final String wechat_86 = "/:@@";
    public static final String wechat_87 = "/:bad";
    public static final String wechat_88 = "/:lvu";
    public static final String wechat_89 = "/:no";
    public static final String wechat_90 = "/:ok";
    public static final String wechat_91 = "/:love";
    public static final String wechat_92 = "/:<L>";
    public static final String wechat_93 = "/:jump";
    public static final String wechat_94 = "/:shake";
    public static final String wechat_95 = "/:<O>";
    public static final String wechat_96 = "/:circle";
    public static final String wechat_97 = "/:kotow";
    public static final String wechat_98 = "/:turn";
    public static final String wechat_99 = "/:skip";
    public static final String wechat_100 = "/:oY";
    /**
     * Tokens wechat_101 to wechat_120 are each a single character written as a Unicode escape, not
     * slash-colon text. They are matched the same way as the text tokens.
     */
    public static final String wechat_101 = "\ue415";
    public static final String wechat_102 = "\ue40c";
    public static final String wechat_103 = "\ue412";
    public static final String wechat_104 = "\ue409";
    public static final String wechat_105 = "\ue410";
    public static final String wechat_106 = "\ue40d";
    public static final String wechat_107 = "\ue107";
    public static final String wechat_108 = "\ue403";
    public static final String wechat_109 = "\ue405";
    public static final String wechat_110 = "\ue40a";
    public static final String wechat_111 = "\ue40e";
    public static final String wechat_112 = "\ue11a";
    public static final String wechat_113 = "\ue11b";
    public static final String wechat_114 = "\ue437";
    public static final String wechat_115 = "\ue41d";
    public static final String wechat_116 = "\ue14c";
    public static final String wechat_117 = "\ue12f";
    public static final String wechat_118 = "\ue34b";
    public static final String wechat_119 = "\ue312";
    public static final String wechat_120 = "\ue112";


    /**
     * One shared factory serves every getSmiledText call.
     */
    private static final Factory spannableFactory = Factory
            .getInstance();

    /**
     * Keys are compiled patterns, not the raw strings, so each scan reuses the compiled form.
     * Pattern does not override equals, so two entries with the same token text would stay as
     * separate keys instead of overwriting each other. Because this is a HashMap, addSmiles and
     * containsKey visit the patterns in no guaranteed order, not in wechat_1..wechat_120 order.
     */
    private static final Map<Pattern, Integer> emoticons = new HashMap<Pattern, Integer>();

    static {
        // Each token is paired with the drawable of the same number, so renumbering a constant
        // means renumbering its drawable too. This block runs at class load. If any call here
        // throws, the class fails to initialise and no method of it can be used.
        addPattern(emoticons, wechat_1, R.drawable.wechat_1);
        addPattern(emoticons, wechat_2, R.drawable.wechat_2);
        addPattern(emoticons, wechat_3, R.drawable.wechat_3);
        addPattern(emoticons, wechat_4, R.drawable.wechat_4);
        addPattern(emoticons, wechat_5, R.drawable.wechat_5);
        addPattern(emoticons, wechat_6, R.drawable.wechat_6);
        addPattern(emoticons, wechat_7, R.drawable.wechat_7);
        addPattern(emoticons, wechat_8, R.drawable.wechat_8);
        addPattern(emoticons, wechat_9, R.drawable.wechat_9);
        addPattern(emoticons, wechat_10, R.drawable.wechat_10);
        addPattern(emoticons, wechat_11, R.drawable.wechat_11);
        addPattern(emoticons, wechat_12, R.drawable.wechat_12);
        addPattern(emoticons, wechat_13, R.drawable.wechat_13);
        addPattern(emoticons, wechat_14, R.drawable.wechat_14);
        addPattern(emoticons, wechat_15, R.drawable.wechat_15);
        addPattern(emoticons, wechat_16, R.drawable.wechat_16);
        addPattern(emoticons, wechat_17, R.drawable.wechat_17);
        addPattern(emoticons, wechat_18, R.drawable.wechat_18);
        addPattern(emoticons, wechat_19, R.drawable.wechat_19);
        addPattern(emoticons, wechat_20, R.drawable.wechat_20);
        addPattern(emoticons, wechat_21, R.drawable.wechat_21);
        addPattern(emoticons, wechat_22, R.drawable.wechat_22);
        addPattern(emoticons, wechat_23, R.drawable.wechat_23);
        addPattern(emoticons, wechat_24, R.drawable.wechat_24);
        addPattern(emoticons, wechat_25, R.drawable.wechat_25);
        addPattern(emoticons, wechat_26, R.drawable.wechat_26);
        addPattern(emoticons, wechat_27, R.drawable.wechat_27);
        addPattern(emoticons, wechat_28, R.drawable.wechat_28);
        addPattern(emoticons, wechat_29, R.drawable.wechat_29);
        addPattern(emoticons, wechat_30, R.drawable.wechat_30);
        addPattern(emoticons, wechat_31, R.drawable.wechat_31);
        addPattern(emoticons, wechat_32, R.drawable.wechat_32);
        addPattern(emoticons, wechat_33, R.drawable.wechat_33);
        addPattern(emoticons, wechat_34, R.drawable.wechat_34);
        addPattern(emoticons, wechat_35, R.drawable.wechat_35);
        addPattern(emoticons, wechat_36, R.drawable.wechat_36);
        addPattern(emoticons, wechat_37, R.drawable.wechat_37);
        addPattern(emoticons, wechat_38, R.drawable.wechat_38);
        addPattern(emoticons, wechat_39, R.drawable.wechat_39);
        addPattern(emoticons, wechat_40, R.drawable.wechat_40);
        addPattern(emoticons, wechat_41, R.drawable.wechat_41);
        addPattern(emoticons, wechat_42, R.drawable.wechat_42);
        addPattern(emoticons, wechat_43, R.drawable.wechat_43);
        addPattern(emoticons, wechat_44, R.drawable.wechat_44);
        addPattern(emoticons, wechat_45, R.drawable.wechat_45);
        addPattern(emoticons, wechat_46, R.drawable.wechat_46);
        addPattern(emoticons, wechat_47, R.drawable.wechat_47);
        addPattern(emoticons, wechat_48, R.drawable.wechat_48);
        addPattern(emoticons, wechat_49, R.drawable.wechat_49);
        addPattern(emoticons, wechat_50, R.drawable.wechat_50);
        addPattern(emoticons, wechat_51, R.drawable.wechat_51);
        addPattern(emoticons, wechat_52, R.drawable.wechat_52);
        addPattern(emoticons, wechat_53, R.drawable.wechat_53);
        addPattern(emoticons, wechat_54, R.drawable.wechat_54);
        addPattern(emoticons, wechat_55, R.drawable.wechat_55);
        addPattern(emoticons, wechat_56, R.drawable.wechat_56);
        addPattern(emoticons, wechat_57, R.drawable.wechat_57);
        addPattern(emoticons, wechat_58, R.drawable.wechat_58);
        addPattern(emoticons, wechat_59, R.drawable.wechat_59);
        addPattern(emoticons, wechat_60, R.drawable.wechat_60);
        addPattern(emoticons, wechat_61, R.drawable.wechat_61);
        addPattern(emoticons, wechat_62, R.drawable.wechat_62);
        addPattern(emoticons, wechat_63, R.drawable.wechat_63);
        addPattern(emoticons, wechat_64, R.drawable.wechat_64);
        addPattern(emoticons, wechat_65, R.drawable.wechat_65);
        addPattern(emoticons, wechat_66, R.drawable.wechat_66);
        addPattern(emoticons, wechat_67, R.drawable.wechat_67);
        addPattern(emoticons, wechat_68, R.drawable.wechat_68);
        addPattern(emoticons, wechat_69, R.drawable.wechat_69);
        addPattern(emoticons, wechat_70, R.drawable.wechat_70);
        addPattern(emoticons, wechat_71, R.drawable.wechat_71);
        addPattern(emoticons, wechat_72, R.drawable.wechat_72);
        addPattern(emoticons, wechat_73, R.drawable.wechat_73);
        addPattern(emoticons, wechat_74, R.drawable.wechat_74);
        addPattern(emoticons, wechat_75, R.drawable.wechat_75);
        addPattern(emoticons, wechat_76, R.drawable.wechat_76);
        addPattern(emoticons, wechat_77, R.drawable.wechat_77);
        addPattern(emoticons, wechat_78, R.drawable.wechat_78);
        addPattern(emoticons, wechat_79, R.drawable.wechat_79);
        addPattern(emoticons, wechat_80, R.drawable.wechat_80);
        addPattern(emoticons, wechat_81, R.drawable.wechat_81);
        addPattern(emoticons, wechat_82, R.drawable.wechat_82);
        addPattern(emoticons, wechat_83, R.drawable.wechat_83);
        addPattern(emoticons, wechat_84, R.drawable.wechat_84);
        addPattern(emoticons, wechat_85, R.drawable.wechat_85);
        addPattern(emoticons, wechat_86, R.drawable.wechat_86);
        addPattern(emoticons, wechat_87, R.drawable.wechat_87);
        addPattern(emoticons, wechat_88, R.drawable.wechat_88);
        addPattern(emoticons, wechat_89, R.drawable.wechat_89);
        addPattern(emoticons, wechat_90, R.drawable.wechat_90);
        addPattern(emoticons, wechat_91, R.drawable.wechat_91);
        addPattern(emoticons, wechat_92, R.drawable.wechat_92);
        addPattern(emoticons, wechat_93, R.drawable.wechat_93);
        addPattern(emoticons, wechat_94, R.drawable.wechat_94);
        addPattern(emoticons, wechat_95, R.drawable.wechat_95);
        addPattern(emoticons, wechat_96, R.drawable.wechat_96);
        addPattern(emoticons, wechat_97, R.drawable.wechat_97);
        addPattern(emoticons, wechat_98, R.drawable.wechat_98);
        addPattern(emoticons, wechat_99, R.drawable.wechat_99);
        addPattern(emoticons, wechat_100, R.drawable.wechat_100);
        addPattern(emoticons, wechat_101, R.drawable.wechat_101);
        addPattern(emoticons, wechat_102, R.drawable.wechat_102);
        addPattern(emoticons, wechat_103, R.drawable.wechat_103);
        addPattern(emoticons, wechat_104, R.drawable.wechat_104);
        addPattern(emoticons, wechat_105, R.drawable.wechat_105);
        addPattern(emoticons, wechat_106, R.drawable.wechat_106);
        addPattern(emoticons, wechat_107, R.drawable.wechat_107);
        addPattern(emoticons, wechat_108, R.drawable.wechat_108);
        addPattern(emoticons, wechat_109, R.drawable.wechat_109);
        addPattern(emoticons, wechat_110, R.drawable.wechat_110);
        addPattern(emoticons, wechat_111, R.drawable.wechat_111);
        addPattern(emoticons, wechat_112, R.drawable.wechat_112);
        addPattern(emoticons, wechat_113, R.drawable.wechat_113);
        addPattern(emoticons, wechat_114, R.drawable.wechat_114);
        addPattern(emoticons, wechat_115, R.drawable.wechat_115);
        addPattern(emoticons, wechat_116, R.drawable.wechat_116);
        addPattern(emoticons, wechat_117, R.drawable.wechat_117);
        addPattern(emoticons, wechat_118, R.drawable.wechat_118);
        addPattern(emoticons, wechat_119, R.drawable.wechat_119);
        addPattern(emoticons, wechat_120, R.drawable.wechat_120);
    }

    /**
     * Pattern.quote makes the token match only as literal text. Without it, "/::)" would fail to
     * compile because of the unbalanced parenthesis, and "/::|" would become an alternation that
     * matches "/::" alone.
     */
    private static void addPattern(Map<Pattern, Integer> map, String smile,
                                   int resource) {
        // The resource id is stored unchecked. It is only resolved when addSmiles builds an
        // ImageSpan from it.
        map.put(Pattern.compile(Pattern.quote(smile)), resource);
    }

    /**
     * 将表情字符替换为图片；若匹配处已有超出该范围的图片则跳过
     */
    public static boolean addSmiles(Context context, Spannable spannable) {
        // Set to true whenever an image span is attached, even one that replaces an identical span
        // from an earlier run. Calling addSmiles twice on the same text therefore returns true
        // both times.
        boolean hasChanges = false;
        for (Entry<Pattern, Integer> entry : emoticons.entrySet()) {
            // Each pattern gets its own full pass over the text, so the work grows with the number
            // of patterns times the text length.
            Matcher matcher = entry.getKey().matcher(spannable);
            // Matches of one pattern never overlap each other, because find resumes after the
            // previous match. Matches of different patterns can overlap, and that case is settled
            // below.
            while (matcher.find()) {
                boolean set = true;
                // Asks for every image span that touches the current match range. These may have
                // come from a pattern that ran earlier in this call, or from an earlier call.
                for (ImageSpan span : spannable.getSpans(matcher.start(),
                        matcher.end(), ImageSpan.class))
                    if (spannable.getSpanStart(span) >= matcher.start()
                            && spannable.getSpanEnd(span) <= matcher.end())
                        spannable.removeSpan(span);
                    else {
                        set = false;
                        break;
                    }
                // Example: in "ok /:rose" the match runs from index 3 to 9. With no image spans
                // there, set stays true and an image covers exactly those six characters.
                if (set) {
                    hasChanges = true;
                    // The ImageSpan is built from the context and drawable id of the current
                    // entry. SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the
                    // token out of the image span.
                    spannable.setSpan(new ImageSpan(context, entry.getValue()),
                            matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // False means no match got an image: either no token was found, or every match was blocked
        // by a span reaching beyond it.
        return hasChanges;
    }

    /**
     * 判断是否包含表情字符
     */
    public static boolean containsKey(String content) {
        // Stops at the first pattern that finds a match, so the cost depends on map order.
        // Example: "hi /:ok" returns true as soon as the pattern for wechat_90 is reached. Every
        // token is non-empty, so an empty string returns false.
        for (Entry<Pattern, Integer> entry : emoticons.entrySet()) {
            Matcher m = entry.getKey().matcher(content);
            if (m.find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取带表情图片的文本
     */
    public static Spannable getSmiledText(Context context, CharSequence text) {
        // A null input is treated as empty text, giving a Spannable with no images instead of
        // failing.
        if (text == null) {
            text = "";
        }

        // The spans are attached to the Spannable made here, and that is the object returned.
        Spannable spannable = spannableFactory.newSpannable(text);
        // The flag from addSmiles is dropped; callers get the Spannable whether or not any token
        // was replaced.
        addSmiles(context, spannable);
        return spannable;
    }

}
