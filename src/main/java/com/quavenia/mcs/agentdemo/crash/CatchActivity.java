/*
 * Lists a crash's stack trace lines from the launching intent. Lines that mention the app package
 * get a text style, so the app's own frames stand out from library frames.
 */
package com.quavenia.mcs.agentdemo.crash;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavenia.mcs.agent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the stack trace CrashWoodpecker passes ("extra_crash_logs"), one line per row; lines from
 * the app's own package ("extra_package") are highlighted.
 */
public class CatchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catch);
        String packageName = getIntent().getStringExtra("extra_package");
        String[] logs = getIntent().getStringArrayExtra("extra_crash_logs");
        List<CharSequence> lines = new ArrayList<CharSequence>();
        // With no trace extra the list is empty. With no package extra every line is shown plain.
        if (logs != null) {
            for (String line : logs) {
                if (packageName != null && line.contains(packageName)) {
                    lines.add(StringStyleUtils.format(this, line, R.style.LineTextAppearance));
                } else {
                    lines.add(line);
                }
            }
        }
        ListView listView = (ListView) findViewById(R.id.lv_crash);
        // The adapter binds each CharSequence to tv_trace in item_crash_cat and keeps the style
        // spans of highlighted lines.
        listView.setAdapter(new ArrayAdapter<CharSequence>(this, R.layout.item_crash_cat, R.id.tv_trace, lines));
    }
}
