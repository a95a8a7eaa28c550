/*
 * Drives the authoring routes that handle trees, handlers and categories. A loopback HTTP server
 * answers every request with the bytes in the static field served, so a test sets that field just
 * before it posts a contentUrl or packageUrl that points at this server. The setup before all
 * tests starts that server and creates the Adhoc source the trees belong to. Trees are addressed
 * by their "source :: group :: name" titles, which path percent-encodes. Handler packages are
 * rebuilt from the echo-handler zip fixture with a different definition id.
 */
package com.norlelio.task.api.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.task.TestServer;
import com.norlelio.task.TestServer.Response;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The authoring routes (trees, handlers, categories) through the running web application.
 * Files given by URL are served by a small HTTP server of the test.
 */
public class ApiV2AuthoringTest {
    /**
     * This one source holds the trees of every test in the class, and the test's own calls also
     * use it as the source filter.
     */
    private static final String SOURCE = "ApiV2AuthoringTest";
    /**
     * Runs from the setup before all tests until the teardown after them, and its port goes into
     * every content or package URL.
     */
    private static HttpServer files;
    /**
     * Must be set before any request reaches the file server, because the handler reads its
     * length.
     */
    private static byte[] served;

    @BeforeAll
    public static void startFileServerAndCreateSource() throws IOException {
        // Port 0 lets the system pick a free port, which is read back later through
        // getAddress().getPort(). A backlog of 0 means the system default.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path and query gets the same bytes. The file name and query in a URL therefore
        // matter only to the server under test.
        files.createContext("/", exchange -> {
            // The known length makes this a fixed-length response, written in one piece before the
            // exchange closes.
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        files.start();
        // The source is created once for the whole class and is not deleted afterwards.
        assertEquals(200, TestServer.api("POST", "/sources",
            "{\"name\":\"" + SOURCE + "\",\"type\":\"Adhoc\",\"properties\":{}}").status());
    }

    @AfterAll
    public static void stopFileServer() {
        files.stop(0);
    }

    @Test
    public void handlerIsUploadedShownUpdatedAndDownloaded() {
        // The zip is sent as the multipart field package with the file name h.zip.
        assertEquals(200, TestServer.upload("/handlers", "package", "h.zip", handlerPackage("authoring_job_v1", null)).status());
        Map<String, Object> shown = json(TestServer.api("GET", "/handlers/authoring_job_v1?include=properties", null));
        assertEquals("Echo", shown.get("name"));
        assertEquals(Map.of("prefix", "Echo: "), shown.get("properties"));

        // One PUT changes both the status and a property.
        assertEquals(200, TestServer.api("PUT", "/handlers/authoring_job_v1",
            "{\"status\":\"Paused\",\"properties\":{\"prefix\":\"Hi: \"}}").status());
        Map<String, Object> updated = json(TestServer.api("GET", "/handlers/authoring_job_v1?include=properties", null));
        assertEquals("Paused", updated.get("status"));
        assertEquals(Map.of("prefix", "Hi: "), updated.get("properties"));

        Response zip = TestServer.api("GET", "/handlers/authoring_job_v1/zip", null);
        assertEquals(200, zip.status());
        // orElse("") turns a missing header into a failed assertion instead of an exception.
        assertTrue(zip.headers().firstValue("Content-Disposition").orElse("").contains("authoring_job_v1.zip"));
        // PK starts the local file header of a zip archive.
        assertTrue(zip.body().startsWith("PK"), "a zip archive");
    }

    @Test
    public void treeIsCreatedUpdatedExportedImportedAndCloned() {
        Map<String, Object> created = json(TestServer.api("POST", "/trees",
            "{\"sourceName\":\"" + SOURCE + "\",\"sourceGroup\":\"Jobs\",\"name\":\"Echo\"}"));
        String title = path(SOURCE + " :: Jobs :: Echo");
        // The versionId returned on creation must go with the later PUT of the tree definition.
        String versionId = (String) ((Map<?, ?>) created.get("tree")).get("versionId");
        assertEquals(200, TestServer.api("PUT", "/trees/" + title, "{\"versionId\":\"" + versionId
            + "\",\"treeXml\":" + JSONValue.toJSONString(TestServer.fixture("echo-tree.xml")) + "}").status());
        Map<String, Object> shown = json(TestServer.api("GET", "/trees/" + title + "?include=treeJson", null));
        assertEquals(3, ((List<?>) ((Map<?, ?>) shown.get("treeJson")).get("nodes")).size());

        // The export, imported by URL under another name, and cloned
        String export = (String) json(TestServer.api("GET", "/trees/" + title + "/export", null)).get("tree");
        // The exported tree is renamed to Imported before the file server serves it, so the import
        // does not clash with the original Echo.
        served = export.replace("<name>Echo</name>", "<name>Imported</name>").getBytes(StandardCharsets.UTF_8);
        Response imported = TestServer.api("POST", "/trees",
            "{\"contentUrl\":\"http://127.0.0.1:" + files.getAddress().getPort() + "/imported.xml\"}");
        // The response body becomes the failure message, which shows why an import was refused.
        assertEquals(200, imported.status(), imported.body());
        assertEquals(200, TestServer.api("POST", "/trees/" + title + "/clone", "{\"name\":\"Cloned\"}").status());

        Map<String, Object> listed = json(TestServer.api("GET", "/trees?source=" + SOURCE
            + "&name[]=Imported&name[]=Cloned&orderBy=name&direction=desc&include=treeXml", null));
        List<?> trees = (List<?>) listed.get("trees");
        assertEquals(List.of("Imported", "Cloned"), trees.stream().map(tree -> ((Map<?, ?>) tree).get("name")).toList());
        assertTrue(((String) ((Map<?, ?>) trees.get(0)).get("treeXml")).contains("utilities_echo_v1_1"));
    }

    @Test
    public void treeFilesByUrlKeepTheirFormatAndTheirRoutineReferences() {
        // A Ruby tree file at a URL with a query string
        served = ("tree do\n  source_name \"" + SOURCE + "\"\n  source_group \"Ruby\"\n  status \"Active\"\n  name \"Echo\"\n"
            + "  definition <<-DEFINITION\n" + TestServer.fixture("echo-tree.xml") + "\n  DEFINITION\nend\n").getBytes(StandardCharsets.UTF_8);
        // The query string in the URL does not change what the file server returns.
        Response ruby = TestServer.api("POST", "/trees", "{\"contentUrl\":\"http://127.0.0.1:" + files.getAddress().getPort() + "/echo.rb?version=2\"}");
        assertEquals(200, ruby.status(), ruby.body());

        // A legacy tree whose node refers to the Execution Id of two routine calls, and one to a name with a quote
        String call = "<task definition_id=\"routine_%s\" id=\"%1$s\" name=\"%s\"><parameters/><dependents/></task>";
        served = ("<tree><sourceName>" + SOURCE + "</sourceName><sourceGroup>Legacy</sourceGroup><status>Active</status>"
            + "<taskTree><name>Calls</name><request>" + String.format(call, "a", "Call A") + String.format(call, "b", "Call B")
            + String.format(call, "c", "Bob's Call") + "<task definition_id=\"utilities_echo_v1\" id=\"e\" name=\"Echo\"><parameters>"
            + "<parameter id=\"ab\">&lt;%= @results['Call A']['Execution Id'] %&gt; &lt;%= @results['Call B']['Execution Id'] %&gt;</parameter>"
            + "<parameter id=\"c\">&lt;%= @results['Bob\\'s Call']['Execution Id'] %&gt;</parameter>"
            + "</parameters><dependents/></task></request></taskTree></tree>").getBytes(StandardCharsets.UTF_8);
        Response legacy = TestServer.api("POST", "/trees", "{\"contentUrl\":\"http://127.0.0.1:" + files.getAddress().getPort() + "/legacy.xml\"}");
        assertEquals(200, legacy.status(), legacy.body());
        String treeXml = (String) json(TestServer.api("GET", "/trees/" + path(SOURCE + " :: Legacy :: Calls") + "?include=treeXml", null)).get("treeXml");
        // After the import, the Execution Id references to the two calls read Run Id.
        assertTrue(treeXml.contains("@results['Call A']['Run Id'] %&gt; &lt;%= @results['Call B']['Run Id']"), treeXml);
    }

    @Test
    public void newVersionOfARoutineDefinesItsOwnId() {
        // With "-" as both the source name and the group, the tree is found by its bare name, as
        // the GET below shows.
        assertEquals(200, TestServer.api("POST", "/trees", "{\"sourceName\":\"-\",\"sourceGroup\":\"-\","
            + "\"name\":\"Versioned Routine\",\"definitionId\":\"routine_versioned_v1\"}").status());
        // A new tree is created from the title of an existing one with a different definitionId,
        // and its XML must carry that new id.
        assertEquals(200, TestServer.api("POST", "/trees", "{\"title\":\"Versioned Routine\","
            + "\"name\":\"Versioned Routine 2\",\"definitionId\":\"routine_versioned_v2\"}").status());
        String treeXml = (String) json(TestServer.api("GET", "/trees/" + path("Versioned Routine 2") + "?include=treeXml", null)).get("treeXml");
        assertTrue(treeXml.contains("id=\"routine_versioned_v2\""), treeXml);
    }

    @Test
    public void categoryGroupsAHandlerAndARoutine() {
        // The package is fetched from the file server through packageUrl instead of being
        // uploaded.
        served = handlerPackage("authoring_category_v1", null);
        assertEquals(200, TestServer.api("POST", "/handlers",
            "{\"packageUrl\":\"http://127.0.0.1:" + files.getAddress().getPort() + "/package.zip\"}").status());
        assertEquals(200, TestServer.api("POST", "/trees", "{\"sourceName\":\"-\",\"sourceGroup\":\"-\","
            + "\"name\":\"Authoring Routine\",\"definitionId\":\"routine_authoring_v1\"}").status());
        assertEquals(200, TestServer.api("POST", "/categories",
            "{\"name\":\"Authoring\",\"handlers\":[\"authoring_category_v1\"]}").status());
        assertEquals(200, TestServer.api("POST", "/categories/Authoring/routines",
            "{\"definitionId\":\"routine_authoring_v1\"}").status());

        Map<String, Object> shown = json(TestServer.api("GET", "/categories/Authoring?include=handlers,trees", null));
        assertEquals(List.of("authoring_category_v1"), shown.get("handlers"));
        assertEquals(List.of("routine_authoring_v1"), shown.get("trees"));
        List<?> categories = (List<?>) json(TestServer.api("GET", "/categories", null)).get("categories");
        // The engine's System category is listed before the one this test adds.
        assertEquals("System", ((Map<?, ?>) categories.get(0)).get("name"), "the engine's category comes first");

        assertEquals(200, TestServer.api("DELETE", "/categories/Authoring/handlers/authoring_category_v1", null).status());
        // Removing the handler leaves the category's handler list empty.
        assertEquals(List.of(), json(TestServer.api("GET", "/categories/Authoring?include=handlers", null)).get("handlers"));
    }

    @Test
    public void definitionChangeWithAnOldVersionIsRefused() {
        Map<String, Object> created = json(TestServer.api("POST", "/trees",
            "{\"sourceName\":\"" + SOURCE + "\",\"sourceGroup\":\"Stale\",\"name\":\"Echo\"}"));
        String versionId = (String) ((Map<?, ?>) created.get("tree")).get("versionId");
        String body = "{\"versionId\":\"" + versionId + "\",\"treeXml\":"
            + JSONValue.toJSONString(TestServer.fixture("echo-tree.xml")) + "}";
        String title = path(SOURCE + " :: Stale :: Echo");
        // The first PUT succeeds with the versionId from creation.
        assertEquals(200, TestServer.api("PUT", "/trees/" + title, body).status());
        // The identical body, with its now outdated versionId, is refused because the tree has
        // changed since that version.
        Response stale = TestServer.api("PUT", "/trees/" + title, body);
        assertEquals(400, stale.status());
        assertTrue(stale.body().contains("was updated"), stale.body());
    }

    @Test
    public void existingHandlerIsReplacedOnlyWhenForced() {
        assertEquals(200, TestServer.upload("/handlers", "package", "h.zip", handlerPackage("authoring_force_v1", null)).status());
        byte[] changed = handlerPackage("authoring_force_v1", "Echoes again.");
        Response refused = TestServer.upload("/handlers", "package", "h.zip", changed);
        assertEquals(400, refused.status());
        assertEquals("uniqueness_violation", json(refused).get("errorKey"));
        // The refused upload left the description from the fixture in place.
        assertTrue(((String) json(TestServer.api("GET", "/handlers/authoring_force_v1", null)).get("description")).startsWith("Answers"));

        // The force=true query lets the upload replace the existing handler.
        assertEquals(200, TestServer.upload("/handlers?force=true", "package", "h.zip", changed).status());
        assertEquals("Echoes again.", json(TestServer.api("GET", "/handlers/authoring_force_v1", null)).get("description"));
    }

    @Test
    public void unknownTreesAndInvalidTreesAreRefused() {
        assertEquals(404, TestServer.api("GET", "/trees/" + path(SOURCE + " :: Jobs :: Unknown"), null).status());
        String tree = "{\"sourceName\":\"" + SOURCE + "\",\"sourceGroup\":\"Refused\",\"name\":\"%s\"}";
        // A name that is only a space is refused with 400.
        assertEquals(400, TestServer.api("POST", "/trees", String.format(tree, " ")).status());
        assertEquals(200, TestServer.api("POST", "/trees", String.format(tree, "Once")).status());
        // A second tree with the same source, group and name is refused.
        Response duplicate = TestServer.api("POST", "/trees", String.format(tree, "Once"));
        assertEquals(400, duplicate.status());
        assertTrue(duplicate.body().contains("is already used"), duplicate.body());
    }

    /** The Echo handler package with another definition id (and description, when given). */
    private static byte[] handlerPackage(String definitionId, String description) {
        // Copies each entry of the fixture zip into a new archive. In entries whose name ends with
        // node.xml, every utilities_echo_v1 becomes the given id, and the description element is
        // replaced when a description is given.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(TestServer.zipFixture("echo-handler")));
                ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                byte[] content = in.readAllBytes();
                if (entry.getName().endsWith("node.xml")) {
                    String node = new String(content, StandardCharsets.UTF_8).replace("utilities_echo_v1", definitionId);
                    // The regex .* does not cross a line break, so the match runs from the first
                    // <description> to the last </description> on that same line.
                    content = (description == null ? node
                        : node.replaceFirst("<description>.*</description>", "<description>" + description + "</description>"))
                        .getBytes(StandardCharsets.UTF_8);
                }
                // The new entry carries only the name, so its sizes and checksum come from the
                // bytes written, which may differ from the original after the edit.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(content);
                out.closeEntry();
            }
        } catch (IOException e) {
            // The IOException is wrapped because the calling tests declare no checked exceptions.
            throw new IllegalStateException(e);
        }
        // The try block has closed out by this point, so the zip's central directory is already
        // written and the bytes form a complete archive.
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(Response response) {
        // The cast is unchecked. A body that parses to a JSON array throws ClassCastException, and
        // a body that does not parse gives null.
        return (Map<String, Object>) JSONValue.parse(response.body());
    }

    private static String path(String title) {
        // URLEncoder writes a space as a plus, which is replaced with %20 for a path segment. For
        // example, "A :: B" becomes A%20%3A%3A%20B.
        return URLEncoder.encode(title, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
