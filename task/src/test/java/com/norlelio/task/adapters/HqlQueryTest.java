package com.norlelio.task.adapters;

import static com.norlelio.commons.util.CollectionUtils.mapOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norlelio.kql.Clause;
import com.norlelio.kql.Order;
import com.norlelio.kql.Query;
import com.norlelio.kql.modeling.Field;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

class HqlQueryTest {

    /** A stand-in model: only its name and its Field constants matter to the HQL builder. */
    static class Model {
        static final Field ID = new Field(Model.class, "Id", Long.class);
        static final Field NAME = new Field(Model.class, "Name");
        static final Field SCHEDULED_AT = new Field(Model.class, "Scheduled At", Date.class);
        static final Field TREE_ID = new Field(Model.class, "Tree Id", "execution.tree.id", Long.class);
        static final Field TREE_NAME = new Field(Model.class, "Tree Name", "execution.tree.name");
        static final Field SOURCE_NAME = new Field(Model.class, "Source Name", "execution.tree.sourceRoot.name");
    }

    private static final String FROM = "select this from " + Model.class.getName() + " this";

    private static HqlQuery select(Clause... clauses) {
        return HqlQuery.select(Model.class, new Query(clauses));
    }

    @Test
    void comparisonsBindConvertedValues() {
        assertEquals(FROM + " where this.name is null", select(Model.NAME.equalTo(null)).getHql());
        assertEquals(FROM + " where this.name is not null", select(Model.NAME.notEqualTo(null)).getHql());

        HqlQuery query = select(Clause.and(Model.NAME.like("50%_off!"), Model.NAME.startsWith("system_tree_return_"),
            Model.ID.equalTo(5), Model.SCHEDULED_AT.lessThan("2024-01-02T03:04:05Z"), Model.ID.greaterThan("7")));
        assertEquals(FROM + " where (this.name like :p1 escape '!' and this.name like :p2 escape '!'"
            + " and this.id = :p3 and this.scheduledAt < :p4 and this.id > :p5)", query.getHql());
        assertEquals(mapOf("p1", "%50!%!_off!!%", "p2", "system!_tree!_return!_%", "p3", 5L,
            "p4", Date.from(Instant.parse("2024-01-02T03:04:05Z")), "p5", 7L), query.getParameters());

        query = select(Model.NAME.in(Arrays.asList("a", "b")));
        assertEquals(FROM + " where this.name in (:p1)", query.getHql());
        assertEquals(mapOf("p1", Arrays.asList("a", "b")), query.getParameters());
        assertEquals(FROM + " where 1 = 0", select(Model.NAME.in(Collections.emptyList())).getHql());

        assertThrows(IllegalArgumentException.class, () -> Model.SCHEDULED_AT.lessThan("yesterday"));
        assertThrows(IllegalArgumentException.class, () -> Model.ID.equalTo("seven"));
    }

    @Test
    void dottedPathsAreLeftJoinedOnceAndClausesCombine() {
        Order order = new Order(Model.ID.descending);
        order.prepend(Model.SOURCE_NAME.ascending);
        HqlQuery query = select(Clause.limit(10), order,
            Clause.and(Model.TREE_ID.equalTo(null), Clause.or(Model.TREE_NAME.equalTo("a"), Model.NAME.equalTo("b"))),
            Clause.offset(20));
        assertEquals(FROM + " left join this.execution j1 left join j1.tree j2 left join j2.sourceRoot j3"
            + " where (j2.id is null and (j2.name = :p1 or this.name = :p2))"
            + " order by j3.name asc, this.id desc", query.getHql());

        Query parts = new Query(Clause.limit(10), Model.ID.equalTo(1L), order, Model.NAME.equalTo("x"), Clause.offset(20));
        assertEquals(10, parts.getLimit());
        assertEquals(20, parts.getOffset());
        assertEquals(2, parts.getOrder().getItems().size());
        assertNull(new Query(Clause.limit(5)).getExpression());

        HqlQuery count = HqlQuery.count(Model.class, parts.getExpression());
        assertEquals("select count(distinct this) from " + Model.class.getName() + " this"
            + " where (this.id = :p1 and this.name = :p2)", count.getHql());
        assertEquals("select count(distinct this) from " + Model.class.getName() + " this",
            HqlQuery.count(Model.class, null).getHql());
    }
}
