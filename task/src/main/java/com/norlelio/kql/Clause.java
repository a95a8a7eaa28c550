package com.norlelio.kql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Clause is one part of a KQL query: a filter (an Expression), a sort order (an Order), a limit or
 * an offset. The static factories build them; a Query sorts a list of clauses back into these parts.
 */
public abstract class Clause {

    /**
     * Returns an Expression that holds when every given expression holds. Null expressions are
     * skipped; a single expression is returned as is.
     */
    public static Expression and(Expression... expressions) {
        return junction(Expression.Junction.Type.AND, expressions);
    }

    /**
     * Returns an Expression that holds when at least one of the given expressions holds. Null
     * expressions are skipped; a single expression is returned as is.
     */
    public static Expression or(Expression... expressions) {
        return junction(Expression.Junction.Type.OR, expressions);
    }

    /**
     * Returns a clause limiting the number of records retrieved (null means no limit).
     */
    public static Clause limit(Integer limit) {
        return new Limit(limit);
    }

    /**
     * Returns a clause skipping the first records retrieved (null means no offset).
     */
    public static Clause offset(Integer offset) {
        return new Offset(offset);
    }

    /**
     * Returns an Order clause sorting by the given items, the first one taking precedence.
     */
    public static Clause orderBy(Order.Item... items) {
        return new Order(items);
    }

    private static Expression junction(Expression.Junction.Type type, Expression... expressions) {
        // A null array or only null arguments give an empty Junction, which filters nothing.
        // Exactly one operand comes back unwrapped: and(a, null) is a itself.
        List<Expression> operands = expressions == null ? new ArrayList<>()
            : Arrays.stream(expressions).filter(Objects::nonNull).collect(Collectors.toList());
        return operands.size() == 1 ? operands.get(0) : new Expression.Junction(type, operands);
    }

    /**
     * The maximum number of records to retrieve.
     */
    public static final class Limit extends Clause {
        private final Integer value;

        /**
         * Null means no limit; the value is not checked here.
         */
        Limit(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }

    /**
     * The number of leading records to skip.
     */
    public static final class Offset extends Clause {
        private final Integer value;

        /**
         * Null means no offset; the value is not checked here.
         */
        Offset(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }
}
