package com.norlelio.task.consumers;

/**
 * The consumer of the "Kinetic Task" source, the source of the system runs (runs the task server
 * starts for itself). Its requests have the same shape as those of Adhoc sources, so it reads them
 * the same way; only the source type name differs.
 */
public class KineticTaskConsumer extends AdhocConsumer {
    /**
     * This hides AdhocConsumer.TYPE, so referring to KineticTaskConsumer.TYPE gives "Kinetic
     * Task".
     */
    public static final String TYPE = "Kinetic Task";
}
