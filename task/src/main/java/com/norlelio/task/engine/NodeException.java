package com.norlelio.task.engine;

/**
 * A run error at a node: the engine records it as a TaskException of the given type
 * (TaskException.Type) naming the node.
 */
class NodeException extends Exception {
    /**
     * The type holds a TaskException.Type name as a string. The cause may be null.
     */
    private final String type;
    private final String nodeId;

    NodeException(String type, String nodeId, String message) {
        this(type, nodeId, message, null);
    }

    NodeException(String type, String nodeId, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
        this.nodeId = nodeId;
    }

    String getType() {
        return type;
    }

    String getNodeId() {
        return nodeId;
    }
}
