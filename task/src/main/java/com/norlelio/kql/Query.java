package com.norlelio.kql;

import java.util.ArrayList;
import java.util.List;

/**
 * Query sorts a list of clauses, given in any order, into a filter, a sort order, a limit and an
 * offset. Several expressions are and-ed; several orders are concatenated in the given order; for
 * the limit and the offset the last one given wins.
 */
public class Query {

    private final Expression expression;
    private final Order order;
    private final Integer limit;
    private final Integer offset;

    public Query(Clause... clauses) {
        List<Expression> expressions = new ArrayList<>();
        List<Order.Item> items = new ArrayList<>();
        Integer limit = null;
        Integer offset = null;
        if (clauses != null) {
            for (Clause clause : clauses) {
                if (clause instanceof Expression) {
                    // Kept in the given order and and-ed below.
                    expressions.add((Expression) clause);
                } else if (clause instanceof Order) {
                    items.addAll(((Order) clause).getItems());
                } else if (clause instanceof Clause.Limit) {
                    // A later Limit replaces an earlier one, even when it holds null.
                    limit = ((Clause.Limit) clause).getValue();
                } else if (clause instanceof Clause.Offset) {
                    offset = ((Clause.Offset) clause).getValue();
                }
            }
        }
        // A single expression is kept as is, because Clause.and unwraps it. With none, the filter
        // stays null rather than an empty Junction.
        this.expression = expressions.isEmpty() ? null : Clause.and(expressions.toArray(new Expression[0]));
        // Never null, even without an Order clause. orderBy(a) followed by orderBy(b) sorts by a,
        // then by b.
        this.order = new Order(items.toArray(new Order.Item[0]));
        this.limit = limit;
        this.offset = offset;
    }

    /**
     * Returns the filter of this query, or null when it has none (every record matches).
     */
    public Expression getExpression() {
        return expression;
    }

    public Order getOrder() {
        return order;
    }

    public Integer getLimit() {
        return limit;
    }

    public Integer getOffset() {
        return offset;
    }
}
