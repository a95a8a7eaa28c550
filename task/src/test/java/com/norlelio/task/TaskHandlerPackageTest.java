package com.norlelio.task;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.models.TaskHandlerProperty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TaskHandlerPackageTest {
    private static final String NODE_XML = "<taskDefinition id=\"utilities_echo_v1\" name=\"Echo\" schema_version=\"1.0\" version=\"1\">"
        + "<description>Echoes its text</description><visible>true</visible><deferrable>false</deferrable>"
        + "<parameters><parameter id=\"text\" label=\"Text\" required=\"true\" tooltip=\"The text\"/></parameters>"
        + "<handler name=\"utilities_echo\" version=\"1\"><parameters><parameter name=\"text\">&lt;%= @parameters['text'] %&gt;</parameter></parameters></handler>"
        + "<results format=\"xml\"><result name=\"Output\"/></results></taskDefinition>";
    private static final String INFO_XML = "<infos><info name=\"server\" required=\"true\" description=\"Server URL\">http://localhost</info>"
        + "<info name=\"password\" type=\"encrypted\">secret</info></infos>";
    private static final String INIT_RB = "class UtilitiesEchoV1; end";

    @TempDir
    Path directory;

    @Test
    public void readsAValidPackage() throws Exception {
        StringEncrypter encrypter = new StringEncrypter(StringEncrypter.generateKey());
        Map<String,String> entries = new LinkedHashMap<>();
        entries.put("echo/process/node.xml", NODE_XML);
        entries.put("echo/process/info.xml", INFO_XML);
        entries.put("echo/handler/init.rb", INIT_RB);
        File zip = zip(entries);

        TaskHandlerPackage handlerPackage = new TaskHandlerPackage(zip, encrypter);
        assertEquals("utilities_echo_v1", handlerPackage.getDefinitionId());
        assertEquals("Echo", handlerPackage.getName());
        assertEquals("Echoes its text", handlerPackage.getDescription());
        assertEquals(NODE_XML, handlerPackage.getXml());
        assertArrayEquals(Files.readAllBytes(zip.toPath()), handlerPackage.getZip());
        assertEquals(INIT_RB, TaskHandlerPackage.readInitRb(handlerPackage.getZip()));

        assertEquals(List.of("server", "password"), List.copyOf(handlerPackage.getPropertiesMap().keySet()));
        TaskHandlerProperty server = handlerPackage.getPropertiesMap().get("server");
        assertTrue(server.getIsRequired());
        assertFalse(server.isEncrypted());
        assertEquals("http://localhost", server.getValue());
        TaskHandlerProperty password = handlerPackage.getPropertiesMap().get("password");
        assertFalse(password.getIsRequired());
        assertTrue(password.isEncrypted());
        assertEquals("secret", password.getValue(encrypter));
    }

    @Test
    public void refusesInvalidPackages() throws Exception {
        StringEncrypter encrypter = new StringEncrypter(StringEncrypter.generateKey());
        assertRefused("does not contain handler/init.rb", Map.of("process/node.xml", NODE_XML), encrypter);
        assertRefused("does not contain process/node.xml", Map.of("handler/init.rb", INIT_RB), encrypter);
        assertRefused("process/node.xml is not valid XML",
            Map.of("process/node.xml", "<taskDefinition", "handler/init.rb", INIT_RB), encrypter);
        assertRefused("has no id",
            Map.of("process/node.xml", NODE_XML.replace("utilities_echo_v1", ""), "handler/init.rb", INIT_RB), encrypter);
        assertRefused("must be plaintext or encrypted", Map.of("process/node.xml", NODE_XML,
            "process/info.xml", INFO_XML.replace("encrypted", "secret"), "handler/init.rb", INIT_RB), encrypter);
    }

    private void assertRefused(String reason, Map<String,String> entries, StringEncrypter encrypter) throws IOException {
        TaskHandlerPackage.TaskHandlerValidationException error = assertThrows(
            TaskHandlerPackage.TaskHandlerValidationException.class, () -> new TaskHandlerPackage(zip(entries), encrypter));
        assertTrue(error.getMessage().contains(reason), error.getMessage());
    }

    private File zip(Map<String,String> entries) throws IOException {
        File file = Files.createTempFile(directory, "handler", ".zip").toFile();
        try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String,String> entry : entries.entrySet()) {
                stream.putNextEntry(new ZipEntry(entry.getKey()));
                stream.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                stream.closeEntry();
            }
        }
        return file;
    }
}
