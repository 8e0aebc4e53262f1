/*
 * Stand-in for the platform's query filter: "property compare value" joined left to right with
 * and/or. Compare types: =, !=, <, <=, >, >=, in, like, is null
 * ("in" takes a collection or an array). The query layer (kd.bos.orm.EntityStore) evaluates it
 * against rows, where a property is a field name or a dotted path through references or entries.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(true);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(false);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one, in order. */
    public List<QFilter> getNests() {
        return nests;
    }

    /** Whether the joined filter at that index is joined by "and" (else "or"). */
    public boolean isNestAnd(int index) {
        return nestIsAnd.get(index);
    }
}
