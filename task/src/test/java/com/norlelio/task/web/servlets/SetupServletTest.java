/*
 * Drives the setup console over HTTP as the configurator: signing in, reading and changing the
 * session timeout, reading the system and authentication pages, and refusing a wrong password. The
 * timeout is set back to 30 at the end, since the first test expects that value on entry.
 */
package com.norlelio.task.web.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.task.TestServer;
import com.norlelio.task.TestServer.Response;

import org.junit.jupiter.api.Test;

/** The setup console through the running web application. */
public class SetupServletTest {
    private static final String SETUP = "/app/consoles/setup";
    private static final String FORM = "application/x-www-form-urlencoded";

    @Test
    public void configuratorReadsAndChangesTheSessionTimeout() {
        // Clears cookies so no session from an earlier test is reused.
        TestServer.clearCookies();
        String before = TestServer.get("/app/api/v2/version").headers().firstValue("Set-Cookie").orElseThrow();
        Response signIn = TestServer.send("GET", SETUP + "/session", null, null, "configurator", "configurator");
        // Signing in with credentials answers with a 307 redirect and a session cookie.
        assertEquals(307, signIn.status());
        // The session from before the sign-in gets a new id
        assertNotEquals(before.split(";")[0], signIn.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0]);
        Response session = TestServer.get(SETUP + "/session");
        assertEquals(200, session.status());
        assertTrue(session.body().contains("value=\"30\""), session.body());

        // The form post answers 302, and the next page shows the new value with a confirmation
        // message.
        assertEquals(302, TestServer.send("POST", SETUP + "/session", FORM, "sessionTimeout=45").status());
        Response changed = TestServer.get(SETUP + "/session");
        assertTrue(changed.body().contains("value=\"45\""), changed.body());
        assertTrue(changed.body().contains("Updated session timeout."), changed.body());

        assertTrue(TestServer.get(SETUP + "/system").body().contains("Engine[Sleep Delay]"));
        Response properties = TestServer.get(SETUP + "/authentication?action=fetch&name=Authenticator"
            + "&class=com.norlelio.task.authentication.DefaultAuthenticator");
        // The default authenticator's property list comes back as an empty JSON array.
        assertEquals("[]", properties.body().trim());
        TestServer.send("POST", SETUP + "/session", FORM, "sessionTimeout=30");
    }

    @Test
    public void wrongPasswordGetsNoPage() {
        TestServer.clearCookies();
        Response refused = TestServer.send("GET", SETUP + "/session", null, null, "configurator", "wrong");
        assertEquals(401, refused.status());
        assertFalse(refused.body().contains("sessionTimeout"));
        // The next page is refused as well, so the failed sign-in kept no session.
        assertEquals(401, TestServer.get(SETUP + "/system").status());
    }
}
