package com.norlelio.kql;

import com.norlelio.kql.modeling.Field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Expression is the filtering part of a KQL query: either a comparison of one Field with a value,
 * or a junction (and/or) of other expressions. Expressions are built with the Field methods and
 * with Clause.and / Clause.or.
 */
public abstract class Expression extends Clause {

    /**
     * A comparison of a Field with a value. The value has already been converted to the Field's
     * type; a null value with EQUAL or NOT_EQUAL means IS NULL / IS NOT NULL.
     */
    public static final class Comparison extends Expression {

        public enum Operator { EQUAL, NOT_EQUAL, LIKE, STARTS_WITH, IN, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN }

        private final Field field;
        private final Operator operator;
        private final Object value;

        public Comparison(Field field, Operator operator, Object value) {
            this.field = field;
            this.operator = operator;
            // IN values are copied into an unmodifiable list, so later changes to the caller's
            // collection leave the query as it was. A non-Collection value makes the cast throw
            // ClassCastException.
            this.value = operator == Operator.IN && value != null
                ? Collections.unmodifiableList(new ArrayList<Object>((Collection<?>) value))
                : value;
        }

        public Field getField() {
            return field;
        }

        public Operator getOperator() {
            return operator;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * A conjunction or disjunction of expressions. An empty junction does not filter anything.
     */
    public static final class Junction extends Expression {

        public enum Type { AND, OR }

        private final Type type;
        private final List<Expression> expressions;

        public Junction(Type type, List<Expression> expressions) {
            this.type = type;
            // Copied and unmodifiable, so the caller may reuse its list; a null list throws
            // NullPointerException.
            this.expressions = Collections.unmodifiableList(new ArrayList<>(expressions));
        }

        public Type getType() {
            return type;
        }

        public List<Expression> getExpressions() {
            return expressions;
        }
    }
}
