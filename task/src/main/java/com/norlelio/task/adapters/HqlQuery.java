/*
 * HqlQuery turns a KQL query into HQL text plus named parameters for the caller to bind. select
 * and count each use a fresh Builder. The Builder first turns the expression into a where clause,
 * and select then adds the order items. While doing this it gathers left joins by path prefix and
 * numbers the parameters p1, p2 and so on in the order they appear. The joins text is read only
 * after both clauses are built, so joins needed only by an order item still land in the from
 * clause.
 */
package com.norlelio.task.adapters;

import com.norlelio.kql.Expression;
import com.norlelio.kql.Order;
import com.norlelio.kql.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * HqlQuery is the HQL text and the bound parameters a KQL query turns into. The root entity is
 * aliased "this"; each association a dotted Field path walks is left-joined once (j1, j2, ...), so
 * that records whose association is null are kept (and match "is null").
 */
final class HqlQuery {

    /** The escape character of the like patterns. */
    static final char LIKE_ESCAPE = '!';

    private final String hql;
    private final Map<String,Object> parameters;

    private HqlQuery(String hql, Map<String,Object> parameters) {
        this.hql = hql;
        // The map is the Builder's own map, wrapped unmodifiable; the Builder is dropped once the
        // query is built, so nothing else writes to it.
        this.parameters = Collections.unmodifiableMap(parameters);
    }

    String getHql() {
        return hql;
    }

    Map<String,Object> getParameters() {
        return parameters;
    }

    /**
     * Builds "select this from ... where ... order by ..." (limit and offset are left to the caller).
     */
    static HqlQuery select(Class<?> type, Query query) {
        Builder builder = new Builder();
        // The where clause must be built before the order items so parameter numbers follow
        // where-clause order; both steps may add joins.
        String where = builder.expression(query.getExpression());
        List<String> orderItems = new ArrayList<>();
        for (Order.Item item : query.getOrder().getItems()) {
            orderItems.add(builder.property(item.getField().getPath()) + (item.isAscending() ? " asc" : " desc"));
        }
        return new HqlQuery("select this from " + type.getName() + " this" + builder.joins
            + (where == null ? "" : " where " + where)
            + (orderItems.isEmpty() ? "" : " order by " + StringUtils.join(orderItems, ", ")), builder.parameters);
    }

    /**
     * Builds "select count(distinct this) from ... where ...".
     */
    static HqlQuery count(Class<?> type, Expression expression) {
        Builder builder = new Builder();
        String where = builder.expression(expression);
        // distinct counts each root record once even when a left join repeats its row.
        return new HqlQuery("select count(distinct this) from " + type.getName() + " this" + builder.joins
            + (where == null ? "" : " where " + where), builder.parameters);
    }

    /**
     * Escapes the like wildcards (and the escape character) of a literal text.
     */
    static String escapeLike(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : StringUtils.defaultString(text).toCharArray()) {
            // Example: "50%_off" becomes "50!%!_off" and "a!b" becomes "a!!b"; null is taken as ""
            // and gives "".
            if (c == '%' || c == '_' || c == LIKE_ESCAPE) result.append(LIKE_ESCAPE);
            result.append(c);
        }
        return result.toString();
    }

    private static final class Builder {
        private final StringBuilder joins = new StringBuilder();
        private final Map<String,String> aliases = new LinkedHashMap<>();
        private final Map<String,Object> parameters = new LinkedHashMap<>();

        /**
         * Returns the HQL of an expression, or null when it does not filter anything.
         */
        String expression(Expression expression) {
            if (expression instanceof Expression.Comparison) {
                return comparison((Expression.Comparison) expression);
            }
            if (expression instanceof Expression.Junction) {
                Expression.Junction junction = (Expression.Junction) expression;
                List<String> operands = new ArrayList<>();
                for (Expression operand : junction.getExpressions()) {
                    String hql = expression(operand);
                    // Operands that filter nothing are dropped, so an AND of one comparison and an
                    // empty junction yields just that comparison, without parentheses.
                    if (hql != null) operands.add(hql);
                }
                if (operands.isEmpty()) return null;
                if (operands.size() == 1) return operands.get(0);
                String separator = junction.getType() == Expression.Junction.Type.OR ? " or " : " and ";
                // The parentheses keep precedence when this junction is an operand of another one.
                return "(" + StringUtils.join(operands, separator) + ")";
            }
            // Any other expression, null included, adds no filter.
            return null;
        }

        private String comparison(Expression.Comparison comparison) {
            String property = property(comparison.getField().getPath());
            Object value = comparison.getValue();
            switch (comparison.getOperator()) {
                case EQUAL:
                    // A null value becomes "is null", because "= null" matches no row in SQL.
                    return value == null ? property + " is null" : property + " = " + parameter(value);
                case NOT_EQUAL:
                    return value == null ? property + " is not null" : property + " <> " + parameter(value);
                case LIKE:
                    // The value is cast to String and wrapped in % for a contains match; "a_b"
                    // binds "%a!_b%", and the escape clause makes "!_" a literal underscore.
                    return property + " like " + parameter("%" + escapeLike((String) value) + "%") + " escape '" + LIKE_ESCAPE + "'";
                case STARTS_WITH:
                    return property + " like " + parameter(escapeLike((String) value) + "%") + " escape '" + LIKE_ESCAPE + "'";
                case IN:
                    // An empty collection yields "1 = 0", which matches no record, instead of an
                    // empty "in ()".
                    return ((Collection<?>) value).isEmpty() ? "1 = 0" : property + " in (" + parameter(value) + ")";
                case GREATER_THAN:
                    return property + " > " + parameter(value);
                case GREATER_THAN_OR_EQUAL:
                    return property + " >= " + parameter(value);
                case LESS_THAN:
                    return property + " < " + parameter(value);
                default:
                    throw new IllegalArgumentException("Unsupported operator: " + comparison.getOperator());
            }
        }

        private String parameter(Object value) {
            // The name comes from the current count, so the first call gives p1 and the next p2.
            // Equal values still get separate parameters.
            String name = "p" + (parameters.size() + 1);
            parameters.put(name, value);
            return ":" + name;
        }

        /**
         * Returns the HQL reference of a property path, left-joining the associations it walks.
         */
        String property(String path) {
            String[] segments = path.split("\\.");
            String alias = "this";
            // Each segment but the last is an association joined by its full prefix. For
            // "tree.source.name", "tree" joins this.tree as j1, "tree.source" joins j1.source as
            // j2, and the result is "j2.name". A later "tree.id" reuses j1.
            for (int i = 0; i < segments.length - 1; i++) {
                String prefix = StringUtils.join(segments, '.', 0, i + 1);
                String parent = alias;
                String segment = segments[i];
                alias = aliases.computeIfAbsent(prefix, key -> {
                    // The new key is not in the map yet while this runs, so size + 1 gives the
                    // next free alias number.
                    String joined = "j" + (aliases.size() + 1);
                    joins.append(" left join ").append(parent).append('.').append(segment).append(' ').append(joined);
                    return joined;
                });
            }
            return alias + "." + segments[segments.length - 1];
        }
    }
}
