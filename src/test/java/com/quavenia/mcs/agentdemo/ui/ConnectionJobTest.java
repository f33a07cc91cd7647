/*
 * Three tests sign agents in through JobTestBase and poll with waitFor until the UI reaches the
 * expected state. They cover DemoService notifications for visitor messages, offline indicators
 * when StandIns.drop cuts the server connection, and the conflict path when the same account logs
 * in from a second Smack connection. trackScreens records every activity created during a test,
 * and closeScreens destroys any that are still alive afterwards.
 */
package com.quavenia.mcs.agentdemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quavenia.im.chat.common.config.AppConfig;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoConstant;
import com.quavenia.mcs.agentdemo.JobTestBase;
import com.quavenia.mcs.agentdemo.Visitor;
import com.quavenia.mcs.agentdemo.chat.view.AgentChatActivity;
import com.quavenia.mcs.agentdemo.services.DemoService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import androidx.test.platform.app.InstrumentationRegistry;

import standin.StandIns;

/** DemoService's notifications, the offline state when the server drops the connection, and a login elsewhere. */
public class ConnectionJobTest extends JobTestBase {
    /**
     * Filled by the lifecycle callback in trackScreens and read only by closeScreens.
     */
    private final List<Activity> screens = new ArrayList<Activity>();

    /** Screens of a test end with it, as Android destroys finished ones: their listeners leave the SDK, which outlives a test here. */
    @Before
    public void trackScreens() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {
                screens.add(a);
            }

            public void onActivityStarted(Activity a) {
            }

            public void onActivityResumed(Activity a) {
            }

            public void onActivityPaused(Activity a) {
            }

            public void onActivityStopped(Activity a) {
            }

            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            public void onActivityDestroyed(Activity a) {
            }
        });
    }

    @After
    public void closeScreens() {
        for (Activity a : screens) {
            // Only activities not yet destroyed are passed on, so each receives onDestroy at most
            // once.
            if (!a.isDestroyed()) {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
            }
        }
    }

    @Test
    public void visitorMessageNotifiesUnlessItsChatIsOnTop() throws Exception {
        LauncherActivity home = signInAndEnter("bob@agents.test", "bob-pw2", "Sales");
        Intent service;
        // Drains started services until DemoService's intent turns up; if the launcher never
        // started it, getNextStartedService returns null and the loop fails with a
        // NullPointerException.
        do {
            service = shadowOf(home).getNextStartedService();
        } while (!DemoService.class.getName().equals(service.getComponent().getClassName()));
        // Robolectric does not run started services itself, so the service is built from the
        // captured intent and given flags 0 and start id 1.
        ServiceController<DemoService> demo = Robolectric.buildService(DemoService.class, service).create().startCommand(0, 1);
        final Visitor v = new Visitor("v1");
        v.joinQueue("sales");
        final ListView current = currentConversations(home);
        // Both parts must hold: the visitor has joined its room, and the current-conversations
        // list shows exactly one row.
        waitFor("the visitor's conversation", 30, new Callable<Boolean>() {
            public Boolean call() {
                return v.room != null && current.getAdapter() != null && current.getAdapter().getCount() == 1;
            }
        });
        v.say("Where is my order?");
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        // Exactly one notification is expected, for the message sent while no chat screen is open.
        waitFor("notification", 30, new Callable<Boolean>() {
            public Boolean call() {
                return notifications.size() == 1;
            }
        });
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Where is my order?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Opening the conversation from row 0 must clear the notification, which the next
        // assertion checks.
        current.performItemClick(null, 0, 0);
        AgentChatActivity chat = next(home, AgentChatActivity.class, 10);
        assertEquals(0, notifications.size());
        v.say("Hello?");
        row((ListView) chat.findViewById(R.id.messages_view), R.id.tv_message, "Hello?", 30);
        // After the message is shown in the open chat, this pause gives any late notification a
        // chance to appear before the count is checked again.
        Thread.sleep(1000);
        assertEquals(0, notifications.size());
        v.close();
        demo.destroy();
    }

    @Test
    public void lostServerShowsOffline() throws Exception {
        final MainActivity main = signIn("alice@agents.test", "alice-pw1");
        // The Support row appearing shows that the workgroup list loaded over a live connection
        // before the drop.
        row((ListView) main.findViewById(R.id.lv_groups), R.id.tv_displayName, "Support", 30);
        StandIns.drop("alice@agents.test");
        // First the action bar's right text becomes visible and reads the offline string; then the
        // SDK must reconnect without help before the test goes on.
        waitFor("offline", 30, new Callable<Boolean>() {
            public Boolean call() {
                return main.actionbarRightTextView.getVisibility() == View.VISIBLE
                        && main.getString(R.string.offline).equals(main.actionbarRightTextView.getText().toString());
            }
        });
        waitFor("reconnected", 30, new Callable<Boolean>() {
            public Boolean call() {
                return JXMcsManager.Login.getInstance().isConnected();
            }
        });
        row((ListView) main.findViewById(R.id.lv_groups), R.id.tv_displayName, "Support", 30).findViewById(R.id.rl_workgroup).performClick();
        final LauncherActivity home = next(main, LauncherActivity.class, 30);
        final View banner = home.findViewById(R.id.rl_network_remind);
        // The banner is hidden while connected; the second drop must make it visible on the
        // launcher.
        assertEquals(View.GONE, banner.getVisibility());
        StandIns.drop("alice@agents.test");
        waitFor("network banner", 30, new Callable<Boolean>() {
            public Boolean call() {
                return banner.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void loginElsewhereReturnsToLogin() throws Exception {
        final LauncherActivity home = signInAndEnter("carol@agents.test", "carol-pw3", "Support");
        // With all null arguments, init uses the default key managers, trust managers and random
        // source; SecurityMode.required forces TLS against the local XMPP port that
        // StandIns.start() reports.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, null, null);
        XMPPTCPConnection elsewhere = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName(Visitor.DOMAIN)
                .setHost("127.0.0.1").setPort(StandIns.start().xmpp).setCustomSSLContext(tls)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).build());
        elsewhere.connect();
        // Uses the same account name and the app's own resource, AppConfig.resource, so the server
        // sees a second login of the session the app holds.
        elsewhere.login("acme#mcs_carol", StandIns.token("carol@agents.test"), AppConfig.resource);
        final Intent[] conflict = new Intent[1];
        waitFor("conflict", 30, new Callable<Boolean>() {
            public Boolean call() {
                // Drains started activities until one is a LauncherActivity intent with the
                // conflict extra set to true; any other intents are discarded. A non-matching
                // intent resets conflict[0] to null, so the loop keeps going.
                for (Intent i; conflict[0] == null && (i = shadowOf(home).getNextStartedActivity()) != null; ) {
                    boolean toHome = LauncherActivity.class.getName().equals(i.getComponent().getClassName());
                    conflict[0] = toHome && i.getBooleanExtra(DemoConstant.INTENT_EXTRA_CONFLICT, false) ? i : null;
                }
                return conflict[0] != null;
            }
        });
        // The captured intent is not delivered to the running activity, so onNewIntent is called
        // directly to show the conflict dialog.
        home.onNewIntent(conflict[0]);
        waitFor("conflict dialog", 10, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && home.getString(R.string.login_conflict).equals(shadowOf(d).getMessage());
            }
        });
        // The negative button must open LoginActivity and finish the launcher.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        next(home, LoginActivity.class, 10);
        assertTrue(home.isFinishing());
        elsewhere.disconnect();
    }
}
