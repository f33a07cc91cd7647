package com.quavenia.mcs.agentdemo.ui;

import static org.junit.Assert.assertEquals;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.JobTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1: an agent signs in from the launcher and MainActivity opens; the harmless mistakes. */
public class LoginJobTest extends JobTestBase {

    @Test
    public void agentSignsInAndMainActivityOpens() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.autoTv_email, "alice@agents.test");
        type(login, R.id.edt_password, "alice-pw1");
        click(login, R.id.btn_login);
        MainActivity main = next(login, MainActivity.class, 30);
        assertEquals("alice@agents.test", login.getSharedPreferences("jx_config", 0).getString("jx_username", null));
    }
}
