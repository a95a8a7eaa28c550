package com.norlelio.kql;

import com.norlelio.kql.modeling.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Order is the sorting part of a KQL query: a list of items, the first one taking precedence.
 * Orders are mutable (prepend), so callers copy shared defaults with new Order(Order).
 */
public class Order extends Clause {

    /**
     * One sort key: a Field and a direction. Each Field holds its two items (ascending, descending).
     */
    public static final class Item {
        private final Field field;
        private final boolean ascending;

        public Item(Field field, boolean ascending) {
            this.field = field;
            this.ascending = ascending;
        }

        public Field getField() {
            return field;
        }

        public boolean isAscending() {
            return ascending;
        }
    }

    private final List<Item> items = new ArrayList<>();

    public Order(Item... items) {
        if (items != null) {
            // Null items are skipped, and a null array gives an empty order.
            Arrays.stream(items).filter(Objects::nonNull).forEach(this.items::add);
        }
    }

    /**
     * Copies the given order, so that changes to this one leave it untouched.
     */
    public Order(Order order) {
        if (order != null) {
            // Item is immutable, so copying the list is enough for the copy to change
            // independently.
            this.items.addAll(order.items);
        }
    }

    /**
     * Puts the given item first, so that it takes precedence over the current ones.
     */
    public Order prepend(Item item) {
        if (item != null) {
            // Prepending a and then b gives b, a, followed by the earlier items.
            items.add(0, item);
        }
        return this;
    }

    public List<Item> getItems() {
        // A read-only view that shows later prepends; prepend is the only way to change the items.
        return Collections.unmodifiableList(items);
    }
}
