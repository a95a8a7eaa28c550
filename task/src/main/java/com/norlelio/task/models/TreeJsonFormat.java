/*
 * Parses a task tree XML string into nested ordered maps and lists that are ready for JSON output,
 * and toString renders them as a JSON string. toJson reads the root attributes and header elements
 * first. It then walks every request task, putting that task's parameters and non-blank messages
 * into its node map and adding its dependents to one shared connectors list. Last, it adds the
 * optional task definition block. Every map is a LinkedHashMap, so keys come out in the order they
 * are put.
 */
package com.norlelio.task.models;

import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.utils.XmlUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TreeJsonFormat {
    private static final Logger logger = LogManager.getLogger(TreeJsonFormat.class);

    /**
     * Only the raw text is kept; each toJson call builds a fresh Document and fresh maps from it.
     */
    private final String treeXml;
    
    /**
     * Copies the XML string the tree holds right now, so later changes to the tree are not seen
     * here.
     */
    public TreeJsonFormat (Tree tree) {
      this.treeXml = tree.getXml();
    }
    
    public TreeJsonFormat (String treeXml) {
      this.treeXml = treeXml;
    }

    public Map<String, Object> toJson() {
      Map<String, Object> resultsMap = new LinkedHashMap<>();
      Document treeDefinition = XmlUtils.buildDocument(treeXml);
  
      // The three version values stay strings copied from root attributes, unlike lastId below.
      resultsMap.put("builderVersion", XmlUtils.query(treeDefinition, "/taskTree/@builder_version"));
      resultsMap.put("schemaVersion", XmlUtils.query(treeDefinition, "/taskTree/@schema_version"));
      resultsMap.put("version", XmlUtils.query(treeDefinition, "/taskTree/@version"));

      resultsMap.put("processOwnerEmail", XmlUtils.query(treeDefinition, "/taskTree/author"));

      // lastID goes through Integer.parseInt, so its text must be a plain decimal integer such as
      // "42"; surrounding spaces or other text throw NumberFormatException.
      resultsMap.put("lastId", Integer.parseInt(XmlUtils.query(treeDefinition, "/taskTree/lastID")));

      resultsMap.put("name", XmlUtils.query(treeDefinition, "/taskTree/name"));
      resultsMap.put("notes", XmlUtils.query(treeDefinition, "/taskTree/notes"));

      // Connectors gather across all tasks in one flat list, while nodes gets one entry per task;
      // each connector records its source task id in "from".
      List<Map<String,Object>> nodes = new ArrayList<>();
      List<Map<String,Object>> connectors = new ArrayList<>();

      NodeList taskNodes = (NodeList)XmlUtils.query(treeDefinition, "/taskTree/request/task", XPathConstants.NODESET);
      for (int i=0; i<taskNodes.getLength(); i++) {
        NamedNodeMap taskNodeAttributes = taskNodes.item(i).getAttributes();
        // Every task element needs an id attribute, since getNamedItem yields null for an absent
        // attribute and the next call would then throw a NullPointerException.
        String taskNodeId = taskNodeAttributes.getNamedItem("id").getTextContent();

        List<Map<String,Object>> parameters = new ArrayList<>();
        // The id is quoted inside the XPath, so the query selects every task with that id; if two
        // tasks share an id, the parameters, messages and dependents of both land under each of
        // them.
        NodeList taskNodeParameters = (NodeList)XmlUtils.query(treeDefinition, "/taskTree/request/task[@id=\"" + taskNodeId + "\"]/parameters/parameter", XPathConstants.NODESET);
        if (taskNodeParameters != null) {
          for (int j=0; j < taskNodeParameters.getLength(); j++) {
            Node taskNodeParameter = taskNodeParameters.item(j);
            // id, tooltip, label and required are mandatory attributes here, while the three below
            // fall back to an empty string, so each parameter map always holds the same eight
            // keys.
            parameters.add(new LinkedHashMap<String, Object>() {{
              put("id", taskNodeParameter.getAttributes().getNamedItem("id").getTextContent());
              put("description", taskNodeParameter.getAttributes().getNamedItem("tooltip").getTextContent());
              put("label", taskNodeParameter.getAttributes().getNamedItem("label").getTextContent());
              put("menu", Optional.ofNullable(taskNodeParameter.getAttributes().getNamedItem("menu"))
                                  .map(attribute -> attribute.getTextContent()).orElse(""));
              put("dependsOnId", Optional.ofNullable(taskNodeParameter.getAttributes().getNamedItem("dependsOnId"))
                                         .map(attribute -> attribute.getTextContent()).orElse(""));
              put("dependsOnValue", Optional.ofNullable(taskNodeParameter.getAttributes().getNamedItem("dependsOnValue"))
                                            .map(attribute -> attribute.getTextContent()).orElse(""));
              // parseBoolean gives true only for "true" in any letter case; "yes", "1" or an empty
              // value all give false.
              put("required", Boolean.parseBoolean(taskNodeParameter.getAttributes().getNamedItem("required").getTextContent()));
              put("value", taskNodeParameter.getTextContent());
            }});
          }
        }

        List<Map<String, Object>> messages = new ArrayList<>();
        NodeList taskNodeMessages = (NodeList)XmlUtils.query(treeDefinition, "/taskTree/request/task[@id=\"" + taskNodeId + "\"]/messages/message", XPathConstants.NODESET);
        if (taskNodeMessages != null) {
          for (int j=0; j < taskNodeMessages.getLength(); j++) {
            Node taskNodeMessage = taskNodeMessages.item(j);
            // Messages whose text is empty or only whitespace are dropped, and every kept message
            // must carry a type attribute.
            if (StringUtils.isNotBlank(taskNodeMessage.getTextContent())) {
              messages.add(new LinkedHashMap<String, Object>() {{
                put("type", taskNodeMessage.getAttributes().getNamedItem("type").getTextContent());
                        put("value", taskNodeMessage.getTextContent());
                      }});
            }
          }
        }

        // Each dependents/task child is an edge from this task to the id in its text; for example,
        // task "3" with a dependent "7" yields from "3" and to "7". The label, value and type
        // attributes are required.
        NodeList taskNodeConnectors = (NodeList)XmlUtils.query(treeDefinition, "/taskTree/request/task[@id=\"" + taskNodeId + "\"]/dependents/task", XPathConstants.NODESET);
        if (taskNodeConnectors != null) {
          for (int j=0; j<taskNodeConnectors.getLength(); j++) {
            Node taskNodeConnector = taskNodeConnectors.item(j);
            connectors.add(new LinkedHashMap<String, Object>() {{
              put("from", taskNodeId);
              put("to", taskNodeConnector.getTextContent());
              put("label", taskNodeConnector.getAttributes().getNamedItem("label").getTextContent());
              put("value", taskNodeConnector.getAttributes().getNamedItem("value").getTextContent());
              put("type", taskNodeConnector.getAttributes().getNamedItem("type").getTextContent());
            }});
          }      
        }

        nodes.add(new LinkedHashMap<String, Object>() {{
          put("definitionId", taskNodeAttributes.getNamedItem("definition_id").getTextContent());
          put("id", taskNodeId);
          put("name", taskNodeAttributes.getNamedItem("name").getTextContent());
          put("position", new LinkedHashMap<String, Object>() {{
            // Coordinates become Float, e.g. x="120.5" gives 120.5f; a missing x or y attribute
            // throws before the node is added.
            put("x", Float.parseFloat(taskNodeAttributes.getNamedItem("x").getTextContent()));
            put("y", Float.parseFloat(taskNodeAttributes.getNamedItem("y").getTextContent()));
          }});
          // version must be integer text; the four flags below read child element text and are
          // false for anything other than "true".
          put("version", Integer.parseInt(XmlUtils.query(treeDefinition, "/taskTree/request/task[@id=\"" + taskNodeId + "\"]/version")));
          put("configured", Boolean.parseBoolean(XmlUtils.query(treeDefinition, "/taskTree/request/task[@id=\"" + taskNodeId + "\"]/configured")));
          put("defers", Boolean.parseBoolean(XmlUtils.query(treeDefinition, "/taskTree/request/task[@id=\"" + taskNodeId + "\"]/defers")));
          put("deferrable", Boolean.parseBoolean(XmlUtils.query(treeDefinition, "/taskTree/request/task[@id=\"" + taskNodeId + "\"]/deferrable")));
          put("visible", Boolean.parseBoolean(XmlUtils.query(treeDefinition, "/taskTree/request/task[@id=\"" + taskNodeId + "\"]/visible")));

          put("parameters", parameters);
          put("messages", messages);
        }});
      }

      resultsMap.put("connectors", connectors);
      resultsMap.put("nodes", nodes);

      // The task definition is optional; when the XPath finds no node, the result has no
      // taskDefinition key.
      Node taskDefinitionNode = (Node) XmlUtils.query(treeDefinition, "/taskTree/taskDefinition", XPathConstants.NODE);  
      if (taskDefinitionNode != null) {
        NamedNodeMap taskAttributes = taskDefinitionNode.getAttributes();      
        resultsMap.put("taskDefinition", new LinkedHashMap<String, Object>() {{
          put("id", taskAttributes.getNamedItem("id").getTextContent());
          put("name", taskAttributes.getNamedItem("name").getTextContent());
          put("version",  Integer.parseInt(taskAttributes.getNamedItem("version").getTextContent()));
          // Reuses the root schemaVersion that was already put above, so it depends on that
          // earlier put; the definition element's own schema_version attribute is not read.
          put("schemaVersion", resultsMap.get("schemaVersion"));
          put("visible", Boolean.parseBoolean(XmlUtils.query(treeDefinition, "/taskTree/taskDefinition/visible")));
          put("deferrable", Boolean.parseBoolean(XmlUtils.query(treeDefinition, "/taskTree/taskDefinition/deferrable")));
          put("handler", new LinkedHashMap<String, Object>() {{
            put("name", XmlUtils.query(treeDefinition, "/taskTree/taskDefinition/handler/@name"));
            put("version", Integer.parseInt(XmlUtils.query(treeDefinition, "/taskTree/taskDefinition/handler/@version")));
          }});

          // Inputs come from the definition's parameter elements; the id attribute is exposed as
          // name and the label attribute is not read.
          put("inputs", new ArrayList<Map<String,Object>>() {{
            NodeList inputNodes = (NodeList)XmlUtils.query(treeDefinition, "/taskTree/taskDefinition/parameters/parameter", XPathConstants.NODESET);
            for (int i=0; i < inputNodes.getLength(); i++) {
              Node node = inputNodes.item(i);
              NamedNodeMap nodeAttributes = node.getAttributes();
              add(new LinkedHashMap<String, Object>() {{
                put("name", nodeAttributes.getNamedItem("id").getTextContent());
                put("required", Boolean.valueOf(nodeAttributes.getNamedItem("required").getTextContent()));
                put("description", nodeAttributes.getNamedItem("tooltip").getTextContent());
                put("value", node.getTextContent());
              }});
            }
          }});

          // Outputs keep only each result's name and its tooltip, which is renamed to description.
          put("outputs", new ArrayList<Map<String,Object>>() {{
            NodeList outputNodes = (NodeList)XmlUtils.query(treeDefinition, "/taskTree/taskDefinition/results/result", XPathConstants.NODESET);
            for (int i=0; i < outputNodes.getLength(); i++) {
              Node node = outputNodes.item(i);
              NamedNodeMap nodeAttributes = node.getAttributes();
              add(new LinkedHashMap<String, Object>() {{
                put("name", nodeAttributes.getNamedItem("name").getTextContent());
                put("description", nodeAttributes.getNamedItem("tooltip").getTextContent());
              }});
            }
          }});
              
        }});
      }
      return resultsMap;
    }
    
    @Override
    public String toString() {
      // Builds the maps afresh and hands them to JsonUtils, so each call parses the XML again.
      return JsonUtils.toJsonString(toJson());
    }
}
