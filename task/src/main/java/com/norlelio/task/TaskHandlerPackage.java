package com.norlelio.task;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.task.models.TaskHandlerProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A task handler package: the zip file of a stored handler.
 *
 * Layout (at the root of the zip, or inside one top-level folder):
 * <pre>
 * process/node.xml   mandatory: the taskDefinition XML (stored as TaskHandler.xml), e.g.
 *                    &lt;taskDefinition id="utilities_echo_v1" name="Echo" schema_version="1.0" version="1"&gt;
 *                      &lt;description&gt;...&lt;/description&gt; &lt;visible&gt;true&lt;/visible&gt; &lt;deferrable&gt;false&lt;/deferrable&gt;
 *                      &lt;parameters&gt;&lt;parameter id="text" label="Text" required="true" tooltip="..."&gt;default&lt;/parameter&gt;&lt;/parameters&gt;
 *                      &lt;handler name="utilities_echo" version="1"&gt;...input template (ERB)...&lt;/handler&gt;
 *                      &lt;results format="xml"&gt;&lt;result name="output"/&gt;&lt;/results&gt;
 *                    &lt;/taskDefinition&gt;
 *                    The id (definition id, "&lt;name&gt;_v&lt;N&gt;") and name attributes and the handler element are required.
 * process/info.xml   optional: the handler properties,
 *                    &lt;infos&gt;
 *                      &lt;info name="api_server" required="true" description="Server URL"&gt;default value&lt;/info&gt;
 *                      &lt;info name="api_password" type="encrypted"/&gt;
 *                    &lt;/infos&gt;
 *                    required defaults to false; type is "plaintext" (default) or "encrypted" (the value is
 *                    stored encrypted); the element text is the default value.
 * handler/init.rb    mandatory: the Ruby code of the handler (see engine.RubyRuntime.executeHandler).
 * </pre>
 */
public class TaskHandlerPackage {
    private static final String NODE_XML = "process/node.xml";
    private static final String INFO_XML = "process/info.xml";
    private static final String INIT_RB = "handler/init.rb";

    private String definitionId;
    private String name;
    private String description;
    private String xml;
    private final Map<String,TaskHandlerProperty> propertiesMap = new LinkedHashMap<>();
    private byte[] packageContent;
    private String packageName;
    /**
     * The byte count of the zip as read, held as an int.
     */
    private int packageSize;

    /**
     * An empty package, for streaming stored package content.
     */
    public TaskHandlerPackage() {}

    /**
     * Reads and validates an uploaded handler package.
     *
     * @param zip the zip file
     * @param encrypter encrypts the default values of encrypted properties
     * @throws IOException when the file cannot be read
     * @throws TaskHandlerValidationException when the package is not a valid handler package
     */
    public TaskHandlerPackage(File zip, StringEncrypter encrypter) throws IOException, TaskHandlerValidationException {
        // The whole zip is kept in memory and stored exactly as uploaded.
        this.packageContent = Files.readAllBytes(zip.toPath());
        this.packageName = zip.getName();
        this.packageSize = packageContent.length;

        // This rejects unreadable or empty zips before any content check runs.
        Map<String,byte[]> entries = readEntries(packageContent);
        String root = findRoot(entries);
        // findRoot has already required node.xml, so a package lacking both files reports node.xml
        // first.
        if (!entries.containsKey(root + INIT_RB)) {
            throw new TaskHandlerValidationException("The handler package does not contain " + INIT_RB + ".");
        }

        // This entry cannot be null, because findRoot only returns a root whose node.xml exists.
        this.xml = toText(entries.get(root + NODE_XML));
        Document document = parse(xml, NODE_XML);
        Element taskDefinition = document.getDocumentElement();
        if (!"taskDefinition".equals(taskDefinition.getNodeName())) {
            throw new TaskHandlerValidationException("The root element of " + NODE_XML + " must be taskDefinition.");
        }
        // A missing attribute reads as "", so the blank checks below also cover absent id and name
        // attributes.
        this.definitionId = taskDefinition.getAttribute("id").trim();
        this.name = taskDefinition.getAttribute("name").trim();
        this.description = StringUtils.trimToNull(XmlUtils.query(document, "/taskDefinition/description"));
        if (StringUtils.isBlank(definitionId)) {
            throw new TaskHandlerValidationException("The taskDefinition of " + NODE_XML + " has no id.");
        }
        // The whole id must match. "utilities_echo_v1" passes, while "echo-v1", "echo_v" and
        // "echo_v1a" fail.
        if (!definitionId.matches("\\w+_v\\d+")) {
            throw new TaskHandlerValidationException("The taskDefinition id \"" + definitionId
                + "\" must be made of letters, digits and underscores and end with _v<version>.");
        }
        if (StringUtils.isBlank(name)) {
            throw new TaskHandlerValidationException("The taskDefinition of " + NODE_XML + " has no name.");
        }
        // The query is relative to taskDefinition, so only a direct handler child counts.
        if (XmlUtils.query(taskDefinition, "handler", XPathConstants.NODE) == null) {
            throw new TaskHandlerValidationException("The taskDefinition of " + NODE_XML + " has no handler element.");
        }

        // info.xml is optional. Without it the package declares no properties.
        byte[] infoXml = entries.get(root + INFO_XML);
        if (infoXml != null) {
            readProperties(parse(toText(infoXml), INFO_XML), encrypter);
        }
    }

    /**
     * The Ruby code (handler/init.rb) of a stored handler package.
     *
     * @param zip the package content (TaskHandler.getZip())
     * @throws IOException when the content cannot be read
     * @throws TaskHandlerValidationException when the content is not a handler package with an init.rb
     */
    public static String readInitRb(byte[] zip) throws IOException, TaskHandlerValidationException {
        // Only init.rb is read here, but findRoot still requires node.xml to locate the root.
        Map<String,byte[]> entries = readEntries(zip);
        byte[] initRb = entries.get(findRoot(entries) + INIT_RB);
        if (initRb == null) {
            throw new TaskHandlerValidationException("The handler package does not contain " + INIT_RB + ".");
        }
        return toText(initRb);
    }

    /*---------------------------------------------------------------------------------------------
     * ACCESSORS
     *-------------------------------------------------------------------------------------------*/

    public String getDefinitionId() {
        return definitionId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The taskDefinition XML (process/node.xml) as uploaded.
     */
    public String getXml() {
        return xml;
    }

    /**
     * The uploaded zip, as is.
     */
    public byte[] getZip() {
        return packageContent;
    }

    /**
     * The properties declared by process/info.xml, by name, in document order.
     */
    public Map<String,TaskHandlerProperty> getPropertiesMap() {
        return propertiesMap;
    }

    public List<TaskHandlerProperty> getProperties() {
        return new ArrayList<>(propertiesMap.values());
    }

    public byte[] getPackageContent() {
        return packageContent;
    }

    public void setPackageContent(byte[] packageContent) {
        this.packageContent = packageContent;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(int packageSize) {
        this.packageSize = packageSize;
    }

    /*---------------------------------------------------------------------------------------------
     * HELPERS
     *-------------------------------------------------------------------------------------------*/

    // The content of the file entries of the zip, by path.
    private static Map<String,byte[]> readEntries(byte[] zip) throws IOException, TaskHandlerValidationException {
        Map<String,byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream stream = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // Backslash separators are normalised so paths match the constants. Directory
                    // entries are skipped, so a zip holding only folders counts as empty.
                    entries.put(entry.getName().replace('\\', '/'), stream.readAllBytes());
                }
            }
        } catch (ZipException e) {
            // Only zip format errors become validation errors. Other read failures propagate as
            // IOException.
            throw new TaskHandlerValidationException("The handler package is not a valid zip file: " + e.getMessage());
        }
        // ZipInputStream yields no entries for bytes that are not a zip rather than throwing, so
        // this one check covers both cases.
        if (entries.isEmpty()) {
            throw new TaskHandlerValidationException("The handler package is not a zip file or is empty.");
        }
        return entries;
    }

    // The folder holding process/ and handler/: "" (the zip root) or one top-level folder ("name/").
    private static String findRoot(Map<String,byte[]> entries) throws TaskHandlerValidationException {
        // A node.xml at the zip root takes precedence over any folder.
        if (entries.containsKey(NODE_XML)) {
            return "";
        }
        for (String path : entries.keySet()) {
            // Exactly one folder level is allowed: "pkg/process/node.xml" gives the root "pkg/",
            // but "a/b/process/node.xml" is not found. The __MACOSX folder is ignored, and the
            // first match in zip order wins.
            if (path.matches("[^/]+/" + NODE_XML) && !path.startsWith("__MACOSX/")) {
                return path.substring(0, path.length() - NODE_XML.length());
            }
        }
        throw new TaskHandlerValidationException("The handler package does not contain " + NODE_XML + ".");
    }

    // UTF-8 text, without a byte order mark.
    private static String toText(byte[] content) {
        // A leading byte order mark is dropped so the text starts with the XML itself.
        return StringUtils.removeStart(new String(content, StandardCharsets.UTF_8), "\uFEFF");
    }

    private static Document parse(String content, String path) throws TaskHandlerValidationException {
        try {
            return XmlUtils.buildDocument(content);
        } catch (RuntimeException e) {
            // When the runtime exception wraps another, the wrapped message is reported because it
            // says what is wrong with the XML.
            String reason = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
            throw new TaskHandlerValidationException(path + " is not valid XML: " + reason);
        }
    }

    private void readProperties(Document document, StringEncrypter encrypter) throws TaskHandlerValidationException {
        NodeList infos = (NodeList) XmlUtils.query(document, "/infos/info", XPathConstants.NODESET);
        for (int i = 0; i < infos.getLength(); i++) {
            Element info = (Element) infos.item(i);
            String propertyName = info.getAttribute("name").trim();
            // A missing or blank type means plaintext. The comparisons below ignore case, so
            // "Encrypted" is accepted.
            String type = StringUtils.defaultIfBlank(info.getAttribute("type"), "plaintext").trim();
            if (propertyName.isEmpty()) {
                throw new TaskHandlerValidationException("An info of " + INFO_XML + " has no name.");
            }
            // A repeated name is rejected rather than letting the later declaration replace the
            // earlier one.
            if (propertiesMap.containsKey(propertyName)) {
                throw new TaskHandlerValidationException("The \"" + propertyName + "\" info is declared twice in " + INFO_XML + ".");
            }
            if (!type.equalsIgnoreCase("plaintext") && !type.equalsIgnoreCase("encrypted")) {
                throw new TaskHandlerValidationException("The \"" + propertyName + "\" info of " + INFO_XML
                    + " has the type \"" + type + "\"; it must be plaintext or encrypted.");
            }

            TaskHandlerProperty property = new TaskHandlerProperty();
            property.setName(propertyName);
            property.setDescription(StringUtils.trimToNull(info.getAttribute("description")));
            // Only "true" in any case gives a required property. A missing attribute or any other
            // text gives false.
            property.setIsRequired(Boolean.parseBoolean(info.getAttribute("required").trim()));
            if (type.equalsIgnoreCase("encrypted")) {
                property.setType(TaskHandlerProperty.Type.ENCRYPTED);
                // The default value is encrypted before it is stored. An element without text
                // gives an empty default.
                property.setValue(info.getTextContent(), encrypter);
            } else {
                property.setType(TaskHandlerProperty.Type.PLAINTEXT);
                property.setValue(info.getTextContent());
            }
            // The map keeps document order, which getProperties returns.
            propertiesMap.put(propertyName, property);
        }
    }

    /*---------------------------------------------------------------------------------------------
     * EXCEPTIONS
     *-------------------------------------------------------------------------------------------*/

    /**
     * The uploaded file is not a valid handler package; the message says why.
     */
    public static class TaskHandlerValidationException extends Exception {
        public TaskHandlerValidationException(String message) {
            super(message);
        }
    }

    /**
     * A handler with the package's definition id exists already (and overwriting was not asked).
     */
    public static class DuplicateTaskHandlerException extends Exception {
        public DuplicateTaskHandlerException(String message) {
            super(message);
        }
    }
}
