package com.quavenia.mcs.agentdemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandIns;

/**
 * The start (mvn -B test -Pstart): the app in its host, Robolectric, against the stand-in servers on
 * this machine. Starts the stand-ins (they point the SDK's dms.configuration setting at themselves),
 * launches the manifest's launcher activity through DemoApplication as Android would, saves the
 * screen as target/screenshots/login.png and prints its visible texts. It signs nobody in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.Ports p = StandIns.start();
        System.out.println("stand-ins: xmpp 127.0.0.1:" + p.xmpp + ", rest " + StandIns.restUrl());
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView().getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/login.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        } finally {
            out.close();
        }
        System.out.println("screen " + launcher.getSimpleName() + ", saved as " + png.getAbsolutePath() + "; its texts:");
        print(root);
    }

    /** Prints the text (or, if empty, the hint) of every shown text view, in layout order. */
    private static void print(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence text = TextUtils.isEmpty(t.getText()) ? t.getHint() : t.getText();
            if (!TextUtils.isEmpty(text)) {
                System.out.println("  " + text);
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            print(((ViewGroup) v).getChildAt(i));
        }
    }
}
