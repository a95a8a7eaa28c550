/*
 * Turns the map form of a task tree back into a DOM document with a taskTree root; the map is
 * given directly or parsed from a JSON string. toXml writes the header attributes and elements,
 * then an optional taskDefinition. After that it writes a request element holding one task per
 * entry of nodes, using static builders for definitions, tasks, parameters, messages and
 * dependents. Connectors are one flat list shared by all tasks, and each task picks out those
 * whose from equals its id. The keys read here mirror the ones TreeJsonFormat produces.
 */
package com.norlelio.task.models;

import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.utils.XmlUtils;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TreeXmlFormat {
    private static final Logger logger = LogManager.getLogger(TreeXmlFormat.class);

    private final Map<String,Object> treeJson;

    public TreeXmlFormat(String treeJsonString) {
        try {
            // A parse failure becomes an IllegalArgumentException with the parser's exception as
            // its cause.
            this.treeJson = JsonUtils.parse(treeJsonString);
        } catch(ParseException pe) {
            throw new IllegalArgumentException("The data provided was not a valid JSON formatted string", pe);
        }
    }

    public TreeXmlFormat(Map<String,Object> treeJson) {
        // The map is held as given; toXml only reads from it.
        this.treeJson = treeJson;
    }

    public Document toXml() {
        Map<String,Object> content = treeJson;

        Document document = XmlUtils.newDocument();
        document.setXmlVersion("1.0");

        Element taskTree = document.createElement("taskTree");

        // These casts need string values; a number in builderVersion, schemaVersion or version
        // throws ClassCastException.
        taskTree.setAttribute("builder_version", (String)content.get("builderVersion"));
        taskTree.setAttribute("schema_version", (String)content.get("schemaVersion"));
        taskTree.setAttribute("version", (String)content.get("version"));
        
        document.appendChild(taskTree);

        Element name = document.createElement("name");
        name.setTextContent((String)content.get("name"));
        taskTree.appendChild(name);

        Element author = document.createElement("author");
        author.setTextContent((String)content.get("processOwnerEmail"));
        taskTree.appendChild(author);

        Element notes = document.createElement("notes");
        notes.setTextContent((String)content.get("notes"));
        taskTree.appendChild(notes);

        Element lastId = document.createElement("lastID");
        // lastId may be any Number and is written through String.valueOf, e.g. 42 becomes "42"; a
        // missing key writes the text "null".
        lastId.setTextContent(String.valueOf((Number)content.get("lastId")));
        taskTree.appendChild(lastId);

        // The definition is written only when its key exists; it comes before request, though
        // TreeJsonFormat reads by path, so child order does not matter to it.
        if (content.containsKey("taskDefinition")) {
            Map<String,Object> taskDefinitionMap = (Map<String,Object>)content.get("taskDefinition");
            taskTree.appendChild(buildRoutineTaskDefinitionElement(document, taskDefinitionMap));
        }

        Element body = document.createElement("request");
        taskTree.appendChild(body);

        // Both lists are required: a missing nodes list throws in this loop, and a missing
        // connectors list throws inside buildDependentElements.
        List<Map<String,Object>> connectors = (List<Map<String,Object>>)content.get("connectors");
        List<Map<String,Object>> nodes = (List<Map<String,Object>>)content.get("nodes");
        for (Map<String,Object> node : nodes) {
            body.appendChild(buildTaskElement(document, node, connectors));
        }

        // Merges adjacent text nodes and applies the document's normalization settings before
        // returning.
        document.normalizeDocument();
        return document;
    }

    @Override
    public String toString() {
        return XmlUtils.toString(toXml(), 4);
    }

    /**
     * inputs, handler and outputs must all be present, since each one is dereferenced without a
     * check.
     */
    private static Element buildRoutineTaskDefinitionElement(Document document, Map<String,Object> taskDefinitionMap) {
        Element taskDefinition = document.createElement("taskDefinition");
        taskDefinition.setAttribute("id", (String)taskDefinitionMap.get("id"));
        taskDefinition.setAttribute("name", (String)taskDefinitionMap.get("name"));
        taskDefinition.setAttribute("schema_version", (String)taskDefinitionMap.get("schemaVersion"));
        taskDefinition.setAttribute("version", String.valueOf((Number)taskDefinitionMap.get("version")));

        Element visible = document.createElement("visible");
        taskDefinition.appendChild(visible);
        visible.setTextContent(String.valueOf((Boolean)taskDefinitionMap.get("visible")));

        Element deferrable = document.createElement("deferrable");
        taskDefinition.appendChild(deferrable);
        deferrable.setTextContent(String.valueOf((Boolean)taskDefinitionMap.get("deferrable")));

        Element parameters = document.createElement("parameters");
        taskDefinition.appendChild(parameters);
        List<Map<String,Object>> inputs = (List<Map<String,Object>>)taskDefinitionMap.get("inputs");
        for (Map<String,Object> input : inputs) {
            Element parameter = document.createElement("parameter");
            parameters.appendChild(parameter);
            parameter.setAttribute("id", (String)input.get("name"));
            // Input maps carry no label, so the input name is used as both the id and the label.
            parameter.setAttribute("label", (String)input.get("name"));
            parameter.setAttribute("required", String.valueOf((Boolean)input.get("required")));
            parameter.setAttribute("tooltip", (String)input.get("description"));
            parameter.setTextContent((String)input.get("value"));
        }

        Element handler = document.createElement("handler");
        taskDefinition.appendChild(handler);
        Map<String,Object> handlerMap = (Map<String,Object>)taskDefinitionMap.get("handler");
        handler.setAttribute("name", (String)handlerMap.get("name"));
        handler.setAttribute("version", String.valueOf((Number)handlerMap.get("version")));

        Element results = document.createElement("results");
        taskDefinition.appendChild(results);
        // The results format is always written as "xml", whatever the map holds.
        results.setAttribute("format", "xml");
        List<Map<String,Object>> outputs = (List<Map<String,Object>>)taskDefinitionMap.get("outputs");
        for (Map<String,Object> output : outputs) {
            Element result = document.createElement("result");
            results.appendChild(result);
            result.setAttribute("name", (String)output.get("name"));
            result.setAttribute("tooltip", (String)output.get("description"));
        }

        return taskDefinition;
  }


    private static Element buildTaskElement(Document document, Map<String,Object> node, List<Map<String,Object>> connectors) {
        Element task = document.createElement("task");
      
        task.setAttribute("definition_id", (String)node.get("definitionId"));
        task.setAttribute("id", (String)node.get("id"));
        task.setAttribute("name", (String)node.get("name"));
        Map<String,Object> position = (Map<String,Object>)node.get("position");
        // Coordinates accept any Number; a Float 120.5 becomes "120.5" and a whole Float 120
        // becomes "120.0", and Float.parseFloat reads both back.
        task.setAttribute("x", String.valueOf((Number)position.get("x")));
        task.setAttribute("y", String.valueOf((Number)position.get("y")));

        Element version = document.createElement("version");
        task.appendChild(version);
        version.setTextContent(String.valueOf((Number)node.get("version")));
    
        Element configured = document.createElement("configured");
        task.appendChild(configured);
        // A missing flag writes "null", which TreeJsonFormat parses back as false.
        configured.setTextContent(String.valueOf((Boolean)node.get("configured")));

        Element defers = document.createElement("defers");
        task.appendChild(defers);
        defers.setTextContent(String.valueOf((Boolean)node.get("defers")));

        Element deferrable = document.createElement("deferrable");
        task.appendChild(deferrable);
        deferrable.setTextContent(String.valueOf((Boolean)node.get("deferrable")));

        Element visible = document.createElement("visible");
        task.appendChild(visible);
        visible.setTextContent(String.valueOf((Boolean)node.get("visible")));

        Element parameters = document.createElement("parameters");
        task.appendChild(parameters);
        List<Map<String,Object>> parametersList = (List<Map<String,Object>>)node.get("parameters");
        for (Map<String,Object> parameterMap : parametersList) {
            parameters.appendChild(buildParameterElement(document, parameterMap));
        }

        Element messages = document.createElement("messages");
        task.appendChild(messages);
        List<Map<String,Object>> messagesList = (List<Map<String,Object>>)node.get("messages");
        for (Map<String,Object> messageMap : messagesList) {
            messages.appendChild(buildMessageElement(document, messageMap));
        }

        // dependents is always appended, and it is empty when no connector starts at this task.
        task.appendChild(buildDependentElements(document, task, connectors));
        return task;
    }

    /**
     * Scans the whole connector list for each task, so the work grows with tasks times connectors;
     * connectors from "3" to "7" and from "3" to "9" become two task children of task 3 with texts
     * "7" and "9", in list order.
     */
    private static Element buildDependentElements(Document document, Element task, List<Map<String,Object>> connectors) {
        String taskId = task.getAttribute("id");
        Element dependents = document.createElement("dependents");

        for (Map<String,Object> connectorMap : connectors) {
            // The cast runs before the comparison, so a from value held as a non-string throws
            // ClassCastException.
            if (taskId.equals((String)connectorMap.get("from"))) {
                Element element = document.createElement("task");
                element.setAttribute("label", (String)connectorMap.get("label"));
                element.setAttribute("type", (String)connectorMap.get("type"));
                element.setAttribute("value", (String)connectorMap.get("value"));
                element.setTextContent((String)connectorMap.get("to"));
                dependents.appendChild(element);
            }
        }
        return dependents;
  }

    private static Element buildMessageElement(Document document, Map<String,Object> propertyMap) {
        Element element = document.createElement("message");
        element.setAttribute("type", (String)propertyMap.get("type"));
        // Type and text are copied as they are; blank messages were already dropped when
        // TreeJsonFormat built the map.
        element.setTextContent((String)propertyMap.get("value"));
        return element;
    }

    private static Element buildParameterElement(Document document, Map<String,Object> propertyMap) {
        Element element = document.createElement("parameter");
        element.setAttribute("id", (String)propertyMap.get("id"));
        element.setAttribute("label", (String)propertyMap.get("label"));
        // menu and the dependsOn pair are always written, as empty strings when TreeJsonFormat
        // found them absent, so these attributes appear after a round trip even if the source XML
        // lacked them.
        element.setAttribute("menu", (String)propertyMap.get("menu"));
        element.setAttribute("dependsOnId", (String)propertyMap.get("dependsOnId"));
        element.setAttribute("dependsOnValue", (String)propertyMap.get("dependsOnValue"));
        element.setAttribute("required", String.valueOf((Boolean)propertyMap.get("required")));
        // description goes back to the tooltip attribute that TreeJsonFormat read it from.
        element.setAttribute("tooltip", (String)propertyMap.get("description"));
        element.setTextContent((String)propertyMap.get("value"));
        return element;
    }
}
