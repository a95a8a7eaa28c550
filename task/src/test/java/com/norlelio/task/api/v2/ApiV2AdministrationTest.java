/*
 * Drives the administration routes of the running server and checks their status codes and parsed
 * JSON bodies. Most calls go through TestServer.api. The signedIn helper instead sends a login and
 * password of the test's choosing, so a call acts as that user or access key. Request bodies are
 * built by string concatenation, and responses are read back through the json helper. Tests that
 * change shared settings first read the current values and put them back in a finally block, and
 * most tests also delete the rows they create.
 */
package com.norlelio.task.api.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.task.TestServer;
import com.norlelio.task.TestServer.Response;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The administration routes of the API (sources, users and groups, configuration, environment, echo, version,
 * policy rules, access keys, setup) against the running web application. Names are prefixed with the class
 * name, and whatever global the tests change (rules, session timeout, engine properties) is put back.
 */
public class ApiV2AdministrationTest {
    /**
     * Every source, rule, user, group and key these tests create starts with this prefix, so none
     * of them clash with rows that other test classes make on the same server.
     */
    private static final String PREFIX = "ApiV2AdministrationTest";

    @Test
    public void sourcesAreCreatedRenamedValidatedAndDeactivated() throws Exception {
        String source = PREFIX + "Source";
        String renamed = PREFIX + "Renamed";
        String rule = PREFIX + "SourceRule";
        // The rule is created first because the source's policyRules list refers to it by type and
        // name.
        assertEquals(200, TestServer.api("POST", "/policyRules",
            "{\"type\":\"API Access\",\"name\":\"" + rule + "\",\"rule\":\"true\",\"message\":\"No.\"}").status());
        try {
            assertEquals(200, TestServer.api("POST", "/sources", "{\"name\":\"" + source + "\",\"type\":\"Adhoc\","
                + "\"properties\":{},\"policyRules\":[{\"type\":\"API Access\",\"name\":\"" + rule + "\"}]}").status());
            assertEquals(List.of(Map.of("type", "API Access", "name", rule)),
                json(TestServer.api("GET", "/sources/" + source + "?include=policyRules", null)).get("policyRules"));

            // A reference to a rule that does not exist is refused with 400.
            assertEquals(400, TestServer.api("PUT", "/sources/" + source,
                "{\"policyRules\":[{\"type\":\"API Access\",\"name\":\"" + PREFIX + "NoSuchRule\"}]}").status());
            // The name and the rule list change in one PUT, and afterwards the old name answers
            // 404.
            assertEquals(200, TestServer.api("PUT", "/sources/" + source,
                "{\"name\":\"" + renamed + "\",\"policyRules\":[]}").status());
            assertEquals(404, TestServer.api("GET", "/sources/" + source, null).status());
            Map<String, Object> shown = json(TestServer.api("GET", "/sources/" + renamed + "?include=policyRules", null));
            // The type was not in the PUT body but still reads back as Adhoc, so fields left out
            // of a PUT keep their values.
            assertEquals("Adhoc", shown.get("type"));
            assertEquals(List.of(), shown.get("policyRules"));
            assertEquals(200, TestServer.api("PUT", "/sources/" + renamed + "/validate", null).status());

            assertEquals(200, TestServer.api("DELETE", "/sources/" + renamed, null).status());
            assertEquals(404, TestServer.api("GET", "/sources/" + renamed, null).status());
        } finally {
            // The response is not checked, so a failing cleanup cannot hide the assertion that
            // failed in the try. The space in the rule type is encoded as %20 in the path.
            TestServer.api("DELETE", "/policyRules/API%20Access/" + rule, null);
        }
    }

    @Test
    public void usersSignInWithTheirPasswordAndAreKeptInTheirGroups() throws Exception {
        String group = PREFIX + "Group";
        String user = PREFIX + "User";
        String renamed = PREFIX + "RenamedUser";
        assertEquals(200, TestServer.api("POST", "/groups", "{\"name\":\"" + group + "\"}").status());
        assertEquals(200, TestServer.api("POST", "/users", "{\"loginId\":\"" + user + "\",\"password\":\"secret\","
            + "\"groups\":[{\"name\":\"" + group + "\"}]}").status());
        // Signing in as the new user with the password from the POST shows that the password was
        // stored with the user.
        assertEquals(200, signedIn("GET", "/users/" + user, user, "secret").status());
        assertEquals(List.of(Map.of("loginId", user)), users(group));

        // A rename with a new password and no groups; the group then gains and loses the user through its own routes
        assertEquals(200, TestServer.api("PUT", "/users/" + user,
            "{\"loginId\":\"" + renamed + "\",\"password\":\"other\",\"groups\":[]}").status());
        // After the rename the old password is refused with 401 and only the new one works.
        assertEquals(401, signedIn("GET", "/users/" + renamed, renamed, "secret").status());
        assertEquals(200, signedIn("GET", "/users/" + renamed, renamed, "other").status());
        // The empty groups list in the PUT removed the user from the group.
        assertEquals(List.of(), users(group));
        assertEquals(200, TestServer.api("POST", "/groups/" + group + "/users", "{\"loginId\":\"" + renamed + "\"}").status());
        assertEquals(List.of(Map.of("name", group)),
            json(TestServer.api("GET", "/users/" + renamed + "?include=groups", null)).get("groups"));
        assertEquals(200, TestServer.api("DELETE", "/groups/" + group + "/users/" + renamed, null).status());
        assertEquals(List.of(), users(group));

        // The user is deleted before the group, and each 404 below confirms that the row is gone.
        assertEquals(200, TestServer.api("DELETE", "/users/" + renamed, null).status());
        assertEquals(200, TestServer.api("DELETE", "/groups/" + group, null).status());
        assertEquals(404, TestServer.api("GET", "/users/" + renamed, null).status());
        assertEquals(404, TestServer.api("GET", "/groups/" + group, null).status());
    }

    @Test
    public void sessionAndEnginePropertiesAreReadAndUpdated() throws Exception {
        // The whole engine property map is saved here, so the finally block can write it back
        // unchanged.
        Map<String, Object> engine = json(TestServer.api("GET", "/config/engine", null));
        try {
            // The test expects the session timeout to start at 30, which is also the literal value
            // the finally block restores. Values read back as strings.
            assertEquals("30", json(TestServer.api("GET", "/config/session", null)).get("timeout"));
            assertEquals(200, TestServer.api("PUT", "/config/session", "{\"timeout\":\"45\"}").status());
            assertEquals("45", json(TestServer.api("GET", "/config/session", null)).get("timeout"));

            // The engine restarts with the new properties; invalid ones are refused
            assertEquals(200, TestServer.api("PUT", "/config/engine", "{\"Sleep Delay\":1,\"Max Threads\":\"3\"}").status());
            // A numeric Sleep Delay of 1 reads back as the string "1". The GET returns exactly the
            // two keys that were sent, so the PUT replaces the whole property set.
            assertEquals(Map.of("Sleep Delay", "1", "Max Threads", "3"), json(TestServer.api("GET", "/config/engine", null)));
            assertEquals("Running", json(TestServer.api("GET", "/engine", null)).get("status"));
            // A value that is not a number is refused with 400.
            assertEquals(400, TestServer.api("PUT", "/config/engine", "{\"Sleep Delay\":\"soon\"}").status());
        } finally {
            TestServer.api("PUT", "/config/session", "{\"timeout\":\"30\"}");
            TestServer.api("PUT", "/config/engine", JsonUtils.toJsonString(engine));
        }
    }

    @Test
    public void aNewDatabaseGetsTheRequiredRows() throws Exception {
        // Only the Url is restored afterwards, so it is the only database setting this test may
        // change.
        Map<String, Object> database = json(TestServer.api("GET", "/config/db", null));
        // The database moves to an H2 file under the data directory. The routes below answering
        // 200 show that the new database received the rows they need.
        String url = "jdbc:h2:file:" + TestServer.dataDirectory().resolve("other/task");
        try {
            assertEquals(200, TestServer.api("PUT", "/config/db", "{\"Url\":\"" + url + "\"}").status());
            assertEquals(200, TestServer.api("GET", "/config/engine", null).status());
            assertEquals(200, TestServer.api("GET", "/users", null).status());
            // Cookies are cleared and a setup-console session is opened with the configurator
            // credentials. The plain get that follows sends no credentials and depends on that
            // session.
            TestServer.clearCookies();
            TestServer.send("GET", "/app/consoles/setup/session", null, null, "configurator", "configurator");
            assertEquals(200, TestServer.get("/app/consoles/setup/session").status());
        } finally {
            TestServer.api("PUT", "/config/db", JsonUtils.toJsonString(Map.of("Url", database.get("Url"))));
        }
    }

    @Test
    public void engineStartsWithThePropertiesSavedInTheSetupConsole() throws Exception {
        Map<String, Object> engine = json(TestServer.api("GET", "/config/engine", null));
        try {
            TestServer.clearCookies();
            // The GET opens a setup-console session. The form POST after it sends no credentials
            // and relies on the session cookie.
            TestServer.send("GET", "/app/consoles/setup/system", null, null, "configurator", "configurator");
            // The fields are Engine[Sleep Delay] and Engine[Max Threads], with the brackets
            // percent-encoded and the space written as a plus.
            TestServer.send("POST", "/app/consoles/setup/system", "application/x-www-form-urlencoded",
                "Engine%5BSleep+Delay%5D=0&Engine%5BMax+Threads%5D=3");
            // Stopping and then starting the engine makes it read the properties just saved by the
            // console.
            assertEquals(200, TestServer.api("POST", "/engine", "{\"action\":\"stop\"}").status());
            assertEquals(200, TestServer.api("POST", "/engine", "{\"action\":\"start\"}").status());
            // A Sleep Delay of 0 leaves the poller disabled, and the status message says so.
            assertEquals("The poller is disabled (the Sleep Delay is 0).",
                json(TestServer.api("GET", "/engine", null)).get("statusMessage"));
        } finally {
            TestServer.api("PUT", "/config/engine", JsonUtils.toJsonString(engine));
        }
    }

    @Test
    public void environmentEchoAndVersionAnswer() throws Exception {
        assertEquals(TestServer.dataDirectory().toString(),
            json(TestServer.api("GET", "/environment", null)).get("dataDirectory"));

        // Echo and version need no credentials
        Map<String, Object> echo = json(TestServer.send("POST", "/app/api/v2/echo/path?name=value", "text/plain", "hi"));
        assertEquals("POST", echo.get("method"));
        assertEquals("/app/api/v2/echo/path", echo.get("path"));
        // Each parameter maps to a list of values, because a parameter name can appear more than
        // once in a query.
        assertEquals(Map.of("name", List.of("value")), echo.get("parameters"));
        assertEquals("hi", echo.get("body"));
        // Header names are lower case and each maps to a list of values. Host is the loopback
        // address with the test server's port.
        assertEquals(List.of("127.0.0.1:" + TestServer.port()), ((Map<?, ?>) echo.get("headers")).get("host"));
        Map<String, Object> version = json(TestServer.get("/app/api/v2/version"));
        assertEquals("v2", version.get("api"));
        assertFalse(((String) version.get("version")).isBlank());
    }

    @Test
    public void consolePolicyRulesForbidTheConsoleToWhomTheyDoNotHold() throws Exception {
        String group = PREFIX + "Runners";
        String rule = PREFIX + "RunsRule";
        // The rule expression checks the signed-in identity's groups for the test group, and
        // consolePolicyRules ties the rule to the Runs console.
        String body = "{\"type\":\"Console Access\",\"name\":\"" + rule + "\",\"rule\":\"@identity.groups.include?('"
            + group + "')\",\"message\":\"Only runners.\",\"consolePolicyRules\":[\"Runs\"]}";
        // These setup calls are not checked. They run before the try so that the finally block
        // removes their rows in any case.
        TestServer.api("POST", "/groups", "{\"name\":\"" + group + "\"}");
        TestServer.api("POST", "/users", "{\"loginId\":\"" + PREFIX + "Runner\",\"password\":\"pw\","
            + "\"groups\":[{\"name\":\"" + group + "\"}]}");
        TestServer.api("POST", "/users", "{\"loginId\":\"" + PREFIX + "Walker\",\"password\":\"pw\"}");
        try {
            assertEquals(200, TestServer.api("POST", "/policyRules", body).status());
            assertEquals(List.of("Runs"), json(TestServer.api("GET", "/policyRules/Console%20Access/" + rule
                + "?include=consolePolicyRules", null)).get("consolePolicyRules"));
            // Posting the same body again is refused with 400, and errorKey names the violation.
            Response duplicate = TestServer.api("POST", "/policyRules", body);
            assertEquals(400, duplicate.status());
            assertEquals("uniqueness_violation", json(duplicate).get("errorKey"));

            // The user of the group passes, the others (the configurator too) are refused with the rule's message
            assertEquals(200, signedIn("GET", "/runs", PREFIX + "Runner", "pw").status());
            Response forbidden = signedIn("GET", "/runs", PREFIX + "Walker", "pw");
            assertEquals(403, forbidden.status());
            assertEquals("Only runners.", json(forbidden).get("message"));
            // Routes outside the Runs console are not governed by the rule, so the same user still
            // gets 200 here.
            assertEquals(200, signedIn("GET", "/users", PREFIX + "Walker", "pw").status());
            assertEquals(403, TestServer.api("GET", "/runs", null).status());
            // An access key acts as the user who created it
            String secret = secret(TestServer.send("POST", "/app/api/v2/access-keys", "application/json",
                "{\"identifier\":\"" + PREFIX + "WalkerKey\"}", PREFIX + "Walker", "pw"));
            // Signing in with the key is refused just as its owner is.
            assertEquals(403, signedIn("GET", "/runs", PREFIX + "WalkerKey", secret).status());

            assertEquals(200, TestServer.api("DELETE", "/policyRules/Console%20Access/" + rule, null).status());
            // Once the rule is deleted, the same user reaches the console again.
            assertEquals(200, signedIn("GET", "/runs", PREFIX + "Walker", "pw").status());
        } finally {
            // These deletes are not checked, because the try may already have removed some of the
            // rows.
            TestServer.api("DELETE", "/policyRules/Console%20Access/" + rule, null);
            TestServer.api("DELETE", "/access-keys/" + PREFIX + "WalkerKey", null);
            TestServer.api("DELETE", "/users/" + PREFIX + "Runner", null);
            TestServer.api("DELETE", "/users/" + PREFIX + "Walker", null);
            TestServer.api("DELETE", "/groups/" + group, null);
        }
    }

    @Test
    public void accessKeysSignInUntilDeletedAndSurviveKeyRotation() throws Exception {
        String identifier = PREFIX + "Key";
        String renamed = PREFIX + "RenamedKey";
        // The secret is read from the creation response, and every later sign-in uses it.
        String secret = secret(TestServer.api("POST", "/access-keys", "{\"identifier\":\"" + identifier + "\"}"));
        try {
            assertEquals(200, signedIn("GET", "/access-keys/" + identifier, identifier, secret).status());
            // A secret with one extra character is refused with 401.
            assertEquals(401, signedIn("GET", "/access-keys/" + identifier, identifier, secret + "x").status());
            assertEquals(200, TestServer.api("PUT", "/access-keys/" + identifier,
                "{\"identifier\":\"" + renamed + "\",\"description\":\"Renamed\"}").status());
            // A rename keeps the secret. The body holds exactly identifier and description, so the
            // secret is not part of it.
            assertEquals(Map.of("identifier", renamed, "description", "Renamed"),
                json(signedIn("GET", "/access-keys/" + renamed, renamed, secret)));

            // A simulated rotation only counts; a real one re-encrypts the secret under a new key
            Path keyFile = TestServer.dataDirectory().resolve("config/encryption.key");
            String key = Files.readString(keyFile);
            // The simulate flag has no value. The response reports the simulation and counts at
            // least the key made above, and the key file stays the same.
            Map<String, Object> simulated = json(TestServer.api("POST", "/config/rotateEncryptionKeys?simulate", null));
            assertEquals(true, simulated.get("simulate"));
            assertTrue(((Number) simulated.get("accessKeys")).intValue() >= 1);
            assertEquals(key, Files.readString(keyFile));
            // After a real rotation the key file holds different content, yet the same secret
            // still signs in.
            assertEquals(200, TestServer.api("POST", "/config/rotateEncryptionKeys", null).status());
            assertNotEquals(key, Files.readString(keyFile));
            assertEquals(200, signedIn("GET", "/access-keys/" + renamed, renamed, secret).status());
        } finally {
            TestServer.api("DELETE", "/access-keys/" + renamed, null);
        }
        // This check runs after the finally block deleted the key, and only when the try passed,
        // so it proves that a deleted key is refused.
        assertEquals(401, signedIn("GET", "/access-keys", renamed, secret).status());
    }

    @Test
    public void accessKeysOfADeletedUserAreRefused() throws Exception {
        String user = PREFIX + "KeyOwner";
        TestServer.api("POST", "/users", "{\"loginId\":\"" + user + "\",\"password\":\"pw\"}");
        // The key is created while signed in as the user, so the key belongs to that user.
        String secret = secret(TestServer.send("POST", "/app/api/v2/access-keys", "application/json",
            "{\"identifier\":\"" + user + "Key\"}", user, "pw"));
        try {
            assertEquals(200, signedIn("GET", "/users", user + "Key", secret).status());
            assertEquals(200, TestServer.api("DELETE", "/users/" + user, null).status());
            // Once the owner is deleted, the key's sign-in gets 401.
            assertEquals(401, signedIn("GET", "/users", user + "Key", secret).status());
        } finally {
            // The key is removed by its identifier, whatever the user deletion did to it.
            TestServer.api("DELETE", "/access-keys/" + user + "Key", null);
        }
    }

    @Test
    public void setupGivesTheInstallerAndAuthenticationModuleProperties() throws Exception {
        Map<?, ?> adapter = (Map<?, ?>) json(TestServer.api("GET", "/setup/installer", null)).get("Adapter Information");
        // The installer reports the H2 driver, which matches the H2 file URLs used by the database
        // test.
        assertEquals("org.h2.Driver", adapter.get("Driver"));
        assertEquals(200, TestServer.api("GET", "/setup/authentication?name=Authenticator"
            + "&class=com.norlelio.task.authentication.DefaultAuthenticator", null).status());
        // An authentication class that cannot be found is refused with 400.
        assertEquals(400, TestServer.api("GET", "/setup/authentication?name=Authenticator&class=no.Such", null).status());
    }

    private static Response signedIn(String method, String path, String login, String password) {
        // Sends no content type and no body, with the given login and password, to the path under
        // /app/api/v2. The call therefore acts as that login and not as the caller used by
        // TestServer.api.
        return TestServer.send(method, "/app/api/v2" + path, null, null, login, password);
    }

    private static String secret(Response createdAccessKey) throws Exception {
        // Reads accessKey.secret from the response that created a key. A body without an accessKey
        // object throws NullPointerException.
        return (String) ((Map<?, ?>) json(createdAccessKey).get("accessKey")).get("secret");
    }

    private static Object users(String group) throws Exception {
        // Returns the group's users list, each entry a map with a loginId, or null when the body
        // has no such key.
        return json(TestServer.api("GET", "/groups/" + group + "?include=users", null)).get("users");
    }

    private static Map<String, Object> json(Response response) throws Exception {
        // Parses the response body as a JSON object.
        return JsonUtils.parse(response.body());
    }
}
