/*
 * Stand-in for the platform's object-relational layer (plain invented name): reads whole rows of
 * an entity (with its entries), applies QFilters in Java (an id or reference filter with = or in
 * narrows the SQL first), sorts by order strings like "boid desc, id", builds flat rows keyed by
 * select strings, saves objects (new id when 0, entries rewritten) and deletes them.
 */
package kd.bos.orm;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Field;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.db.DB;
import kd.bos.db.Database;
import kd.bos.entity.EntitySchema;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    /** References loaded while one query runs, shared by its rows. */
    private static final ThreadLocal<Map<String, DynamicObject>> REFERENCES = new ThreadLocal<>();

    /** The whole row of that entity with that id, or null. */
    public static DynamicObject loadById(String entityName, Object id) {
        Map<String, DynamicObject> cache = REFERENCES.get();
        String key = entityName + '#' + id;
        if (cache != null && cache.containsKey(key)) {
            return cache.get(key);
        }
        List<DynamicObject> rows = load(EntitySchema.type(entityName),
                new QFilter("id", "=", DynamicObject.toLong(id)).toArray(), null);
        DynamicObject row = rows.isEmpty() ? null : rows.get(0);
        if (cache != null) {
            cache.put(key, row);
        }
        return row;
    }

    /** The whole rows (with entries) that match all filters, sorted by order (may be null). */
    public static List<DynamicObject> load(MainEntityType type, QFilter[] filters, String order) {
        return select(type, filters, order, null, true).stream().map(pair -> pair[0]).collect(Collectors.toList());
    }

    /**
     * Flat rows keyed by the select strings ("a.b" or "a.b as c"; a reference reads as its id),
     * one per entry row when an entry field is selected or filtered.
     */
    public static DynamicObjectCollection queryFlat(MainEntityType type, String select, QFilter[] filters, String order) {
        DynamicObjectType flatType = new DynamicObjectType(type.getName(), null);
        List<String[]> items = new ArrayList<>();
        Field entryField = null;
        for (String item : select.split(",")) {
            if (item.isBlank()) {
                continue;
            }
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            String path = parts[0].trim();
            Field leaf = resolve(type, path);
            if (leaf.kind == Kind.REF) {
                path += ".id";
            }
            Field first = type.getProperty(path.split("\\.")[0]);
            if (entryField == null && first != null && first.kind == Kind.ENTRY && path.contains(".")) {
                entryField = first;
            }
            String key = parts.length > 1 ? parts[1].trim() : parts[0].trim();
            flatType.addField(new Field(key, leaf.kind == Kind.REF ? Kind.LONG : leaf.kind, null, null, null));
            items.add(new String[] {path, key});
        }
        if (entryField == null) {
            for (String name : firstSegments(filters)) {
                Field field = type.getProperty(name);
                if (field != null && field.kind == Kind.ENTRY) {
                    entryField = field;
                    break;
                }
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(flatType);
        for (DynamicObject[] pair : select(type, filters, order, entryField, false)) {
            DynamicObject row = new DynamicObject(flatType);
            for (String[] item : items) {
                row.set(item[1], first(values(pair[0], item[0], pair[1])));
            }
            result.add(row);
        }
        return result;
    }

    /** The field a dotted path ends at, through references and entries. */
    private static Field resolve(DynamicObjectType type, String path) {
        String[] names = path.split("\\.");
        Field field = null;
        for (int i = 0; i < names.length; i++) {
            field = type.getProperty(names[i]);
            if (field == null) {
                throw new IllegalArgumentException(type.getName() + " has no property " + names[i] + " (" + path + ")");
            }
            if (i + 1 < names.length) {
                type = field.kind == Kind.ENTRY ? field.entryType : EntitySchema.type(field.refEntity);
            }
        }
        return field;
    }

    /**
     * The matches as pairs (object, row of entryField or null), sorted. With an entry field each
     * matching entry row makes a pair; an object with no rows makes one when no filter reads them.
     */
    private static List<DynamicObject[]> select(MainEntityType type, QFilter[] filters, String order,
            Field entryField, boolean withEntries) {
        boolean owner = REFERENCES.get() == null;
        if (owner) {
            REFERENCES.set(new HashMap<>());
        }
        try {
            List<QFilter> all = filters == null ? Collections.emptyList()
                    : Arrays.stream(filters).filter(Objects::nonNull).collect(Collectors.toList());
            StringBuilder sql = new StringBuilder("SELECT * FROM ").append(type.getTable()).append(" WHERE 1=1");
            List<Object> params = new ArrayList<>();
            // Only an id, reference or text condition with = or in narrows the SQL here, and every
            // other condition is checked in Java after whole rows are read, whereas the platform's
            // query layer turns QFilters into SQL.
            for (QFilter filter : all) {
                pushDown(type, filter, sql, params);
            }
            List<DynamicObject> objects = read(type, null, sql.toString(), params);
            Set<String> filtered = firstSegments(filters);
            boolean entriesFirst = entryField != null || type.getProperties().stream()
                    .anyMatch(field -> field.kind == Kind.ENTRY && filtered.contains(field.name));
            if (entriesFirst) {
                readEntries(type, objects);
            }
            List<DynamicObject[]> pairs = new ArrayList<>();
            for (DynamicObject object : objects) {
                if (entryField == null) {
                    if (matches(object, null, all)) {
                        pairs.add(new DynamicObject[] {object, null});
                    }
                    continue;
                }
                DynamicObjectCollection rows = object.getDynamicObjectCollection(entryField.name);
                if (rows.isEmpty() && !filtered.contains(entryField.name) && matches(object, null, all)) {
                    pairs.add(new DynamicObject[] {object, null});
                }
                for (DynamicObject row : rows) {
                    if (matches(object, row, all)) {
                        pairs.add(new DynamicObject[] {object, row});
                    }
                }
            }
            if (withEntries && !entriesFirst) {
                readEntries(type, pairs.stream().map(pair -> pair[0]).collect(Collectors.toList()));
            }
            if (order != null && !order.isBlank()) {
                // The sort runs in memory through comparator, not as an ORDER BY in the database
                // as in the platform's query layer.
                pairs.sort(comparator(order));
            }
            return pairs;
        } finally {
            if (owner) {
                REFERENCES.remove();
            }
        }
    }

    private static Comparator<DynamicObject[]> comparator(String order) {
        Comparator<DynamicObject[]> result = (a, b) -> 0;
        for (String item : order.split(",")) {
            String[] words = item.trim().split("\\s+");
            Comparator<DynamicObject[]> one = (a, b) -> compareNullsFirst(
                    first(values(a[0], words[0], a[1])),
                    first(values(b[0], words[0], b[1])));
            result = result.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return result;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    private static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    /** Adds "column = ANY(?)" for each id, reference or text conjunct with = or in. */
    private static void pushDown(MainEntityType type, QFilter filter, StringBuilder sql, List<Object> params) {
        for (int i = 0; i < filter.getNests().size(); i++) {
            if (!filter.isNestAnd(i)) {
                return;
            }
        }
        for (QFilter nest : filter.getNests()) {
            pushDown(type, nest, sql, params);
        }
        String property = filter.getProperty().toLowerCase(Locale.ROOT);
        boolean idOf = property.endsWith(".id");
        Field field = type.getProperty(idOf ? property.substring(0, property.length() - 3) : property);
        if (field == null || idOf && field.kind != Kind.REF || !"=".equals(filter.getCP()) && !"in".equals(filter.getCP())) {
            return;
        }
        List<Object> values = list(filter.getValue());
        boolean numeric = field.kind == Kind.LONG || field.kind == Kind.INT || field.kind == Kind.REF;
        boolean pushable = numeric && values.stream().allMatch(value -> value instanceof Number)
                || field.kind == Kind.TEXT && values.stream().allMatch(value -> value instanceof String);
        if (pushable) {
            sql.append(" AND ").append(field.column).append(" = ANY(?)");
            params.add(numeric ? values.stream().map(value -> ((Number) value).longValue()).toArray(Long[]::new)
                    : values.toArray(new String[0]));
        }
    }

    /** The objects (or entry rows, keyed to their parents' ids) read by that query. */
    private static List<DynamicObject> read(DynamicObjectType type, Map<Object, DynamicObject> parents, String sql,
            List<Object> params) {
        List<DynamicObject> result = new ArrayList<>();
        try (PreparedStatement statement = Database.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    DynamicObject object = parents == null ? new DynamicObject(type)
                            : parents.get(rows.getLong("fid")).getDynamicObjectCollection(type.getName()).addNew();
                    for (Field field : type.getProperties()) {
                        if (field.kind != Kind.ENTRY) {
                            Object value = rows.getObject(field.column);
                            object.set(field.name, value instanceof BigDecimal ? plain((BigDecimal) value) : value);
                        }
                    }
                    result.add(object);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return result;
    }

    /** A decimal without trailing zeros: 12.5 rather than 12.5000000000. */
    private static BigDecimal plain(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }

    private static void readEntries(MainEntityType type, List<DynamicObject> objects) {
        if (objects.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> parents = new HashMap<>();
        objects.forEach(object -> parents.put(object.getPkValue(), object));
        for (Field field : type.getProperties()) {
            if (field.kind == Kind.ENTRY) {
                read(field.entryType, parents, "SELECT * FROM " + field.entryType.getTable()
                        + " WHERE fid = ANY(?) ORDER BY fseq", Collections.singletonList(parents.keySet().toArray(new Long[0])));
            }
        }
    }

    private static Set<String> firstSegments(QFilter[] filters) {
        Set<String> names = new HashSet<>();
        List<QFilter> pending = new ArrayList<>(filters == null ? List.of() : Arrays.asList(filters));
        while (!pending.isEmpty()) {
            QFilter filter = pending.remove(0);
            if (filter != null) {
                names.add(filter.getProperty().split("\\.")[0].toLowerCase(Locale.ROOT));
                pending.addAll(filter.getNests());
            }
        }
        return names;
    }

    private static boolean matches(DynamicObject object, DynamicObject row, List<QFilter> filters) {
        return filters.stream().allMatch(filter -> matches(object, row, filter));
    }

    /** The filter and its joined filters, left to right. */
    private static boolean matches(DynamicObject object, DynamicObject row, QFilter filter) {
        boolean result = values(object, filter.getProperty(), row).stream()
                .anyMatch(value -> test(value, filter.getCP(), filter.getValue()));
        for (int i = 0; i < filter.getNests().size(); i++) {
            QFilter nest = filter.getNests().get(i);
            result = filter.isNestAnd(i) ? result && matches(object, row, nest) : result || matches(object, row, nest);
        }
        return result;
    }

    /**
     * The values of a path: through an entry, the given row's or every row's; a reference as its
     * id; a number (as in the filter "1 != 1") as itself.
     */
    private static List<Object> values(DynamicObject object, String path, DynamicObject row) {
        if (path.matches("-?\\d+")) {
            return Collections.singletonList(Long.valueOf(path));
        }
        int dot = path.indexOf('.');
        Field first = object.getDynamicObjectType().getProperty(dot > 0 ? path.substring(0, dot) : path);
        if (first == null || first.kind != Kind.ENTRY && first.kind != Kind.REF) {
            return Collections.singletonList(object.get(path));
        }
        if (dot < 0) {
            return Collections.singletonList(first.kind == Kind.REF ? object.get(path + ".id") : object.get(path));
        }
        String rest = path.substring(dot + 1);
        if (first.kind == Kind.ENTRY) {
            List<DynamicObject> rows = row != null && row.getDynamicObjectType() == first.entryType
                    ? List.of(row) : object.getDynamicObjectCollection(first.name);
            return rows.stream().flatMap(entryRow -> values(entryRow, rest, null).stream()).collect(Collectors.toList());
        }
        DynamicObject target = "id".equalsIgnoreCase(rest) ? null : object.getDynamicObject(first.name);
        return target == null ? Collections.singletonList(object.get(path)) : values(target, rest, null);
    }

    private static boolean test(Object value, String cp, Object expected) {
        switch (cp) {
            case "is null": return value == null;
            case "in": return value != null && contains(expected, value);
            case "like":
                return value != null && expected != null && DynamicObject.toText(value).matches(
                        ("\\Q" + expected + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            default:
        }
        if (value == null || expected == null) {
            return false;
        }
        int comparison = compare(value, expected);
        switch (cp) {
            case "=": return comparison == 0;
            case "!=": return comparison != 0;
            case "<": return comparison < 0;
            case "<=": return comparison <= 0;
            case ">": return comparison > 0;
            case ">=": return comparison >= 0;
            // Compare types outside these cases, such as "not in", "not like" or "is not null",
            // throw here, though the platform's QFilter accepts them.
            default: throw new UnsupportedOperationException("compare type " + cp);
        }
    }

    private static boolean contains(Object expected, Object value) {
        return list(expected).stream().anyMatch(item -> item != null && compare(value, item) == 0);
    }

    /** A collection or array as a list, any other value as a list of one. */
    private static List<Object> list(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        List<Object> result = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                result.add(Array.get(value, i));
            }
        } else {
            result.add(value);
        }
        return result;
    }

    /** Numbers by value, dates by time, a number and numeric text by value, else as text. */
    private static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                BigDecimal x = DynamicObject.toDecimal(a);
                BigDecimal y = DynamicObject.toDecimal(b);
                if (x != null && y != null) {
                    return x.compareTo(y);
                }
            } catch (NumberFormatException e) {
                // not numeric text: compare as text below
            }
        }
        return DynamicObject.toText(a).compareTo(DynamicObject.toText(b));
    }

    /** Inserts new objects (id assigned when 0) and updates existing ones; rewrites their entries. */
    public static void save(DynamicObject[] objects) {
        Map<DynamicObjectType, List<DynamicObject>> byType = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            byType.computeIfAbsent(object.getDynamicObjectType(), key -> new ArrayList<>()).add(object);
        }
        try {
            for (Map.Entry<DynamicObjectType, List<DynamicObject>> group : byType.entrySet()) {
                DynamicObjectType type = group.getKey();
                List<DynamicObject> list = group.getValue();
                assignIds(type.getName(), list);
                write("MERGE INTO " + type.getTable(), " KEY(fid)", type, list, null);
                Long[] ids = list.stream().map(object -> DynamicObject.toLong(object.getPkValue())).toArray(Long[]::new);
                for (Field field : type.getProperties()) {
                    if (field.kind != Kind.ENTRY) {
                        continue;
                    }
                    deleteWhereFid(field.entryType.getTable(), ids);
                    List<DynamicObject> rows = new ArrayList<>();
                    Map<DynamicObject, Long> parentIds = new HashMap<>();
                    for (DynamicObject object : list) {
                        DynamicObjectCollection entries = object.getDynamicObjectCollection(field.name);
                        for (int i = 0; i < entries.size(); i++) {
                            entries.get(i).set("seq", i + 1);
                            rows.add(entries.get(i));
                            parentIds.put(entries.get(i), (Long) object.getPkValue());
                        }
                    }
                    assignIds(field.entryType.getName(), rows);
                    write("INSERT INTO " + field.entryType.getTable(), "", field.entryType, rows, parentIds);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void assignIds(String name, List<DynamicObject> objects) {
        List<DynamicObject> newObjects = objects.stream().filter(object -> DynamicObject.toLong(object.getPkValue()) == 0L)
                .collect(Collectors.toList());
        long[] ids = DB.genLongIds(name, newObjects.size());
        for (int i = 0; i < ids.length; i++) {
            newObjects.get(i).set("id", ids[i]);
        }
    }

    /** One batch of "HEAD (columns) TAIL VALUES (...)"; entry rows also get their parent's fid. */
    private static void write(String head, String tail, DynamicObjectType type, List<DynamicObject> objects,
            Map<DynamicObject, Long> parentIds) throws SQLException {
        if (objects.isEmpty()) {
            return;
        }
        List<Field> fields = type.getProperties().stream().filter(field -> field.kind != Kind.ENTRY)
                .collect(Collectors.toList());
        String columns = fields.stream().map(field -> field.column).collect(Collectors.joining(","));
        String marks = fields.stream().map(field -> "?").collect(Collectors.joining(","));
        if (parentIds != null) {
            columns += ",fid";
            marks += ",?";
        }
        try (PreparedStatement statement = Database.connection().prepareStatement(
                head + " (" + columns + ")" + tail + " VALUES (" + marks + ")")) {
            for (DynamicObject object : objects) {
                for (int i = 0; i < fields.size(); i++) {
                    Field field = fields.get(i);
                    Object value = object.get(field.kind == Kind.REF ? field.name + ".id" : field.name);
                    statement.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
                }
                if (parentIds != null) {
                    statement.setObject(fields.size() + 1, parentIds.get(object));
                }
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /** Deletes the objects that match all filters, with their entries; returns how many. */
    public static int delete(MainEntityType type, QFilter[] filters) {
        return deleteByIds(type, select(type, filters, null, null, false).stream().map(pair -> pair[0].getPkValue())
                .collect(Collectors.toList()));
    }

    /** Deletes the objects with those ids, with their entries; returns how many. */
    public static int deleteByIds(MainEntityType type, Collection<?> ids) {
        Long[] keys = ids.stream().map(DynamicObject::toLong).toArray(Long[]::new);
        List<String> tables = new ArrayList<>();
        type.getProperties().stream().filter(field -> field.kind == Kind.ENTRY)
                .forEach(field -> tables.add(field.entryType.getTable()));
        tables.add(type.getTable());
        int count = 0;
        try {
            for (String table : tables) {
                count = deleteWhereFid(table, keys);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return count;
    }

    /** Deletes the rows of the table whose fid is one of the ids; returns how many. */
    private static int deleteWhereFid(String table, Long[] ids) throws SQLException {
        try (PreparedStatement statement = Database.connection().prepareStatement("DELETE FROM " + table + " WHERE fid = ANY(?)")) {
            statement.setObject(1, ids);
            return statement.executeUpdate();
        }
    }
}
