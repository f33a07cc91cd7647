/*
 * One test signs in, enters a workgroup, and checks that the home screen's tab group exists and
 * that the user name was saved under "jx_username" in the "jx_config" preferences. The other types
 * into LoginActivity's fields and waits for a toast, first for an empty password and then for a
 * wrong one, allowing 30 s for the wrong password.
 */
package com.quavenia.mcs.agentdemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.JobTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** An agent signs in from the launcher, enters a workgroup, and the home screen opens. */
public class LoginJobTest extends JobTestBase {

    @Test
    public void agentSignsInAndEntersWorkgroup() throws Exception {
        LauncherActivity home = signInAndEnter("alice@agents.test", "alice-pw1", "Sales");
        assertNotNull(home.findViewById(R.id.rdoGp_tab));
        // Mode 0 is Context.MODE_PRIVATE.
        assertEquals("alice@agents.test", home.getSharedPreferences("jx_config", 0).getString("jx_username", null));
    }

    @Test
    public void emptyOrWrongPasswordIsRefused() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.autoTv_email, "alice@agents.test");
        type(login, R.id.edt_password, "");
        click(login, R.id.btn_login);
        waitForToast(login.getString(R.string.password_empty), 5);
        type(login, R.id.edt_password, "wrong-pw");
        click(login, R.id.btn_login);
        waitForToast(login.getString(R.string.username_password_invalid), 30);
    }
}
