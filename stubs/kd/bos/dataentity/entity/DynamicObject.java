/*
 * Stand-in for the platform's data object: one row of an entity or entry (all its fields), or one
 * flat query row keyed by the select strings. A reference field holds the referenced id and is
 * followed lazily by id through dotted paths ("caltask.payrollgroupv.currency.amtprecision";
 * "caltask.id" reads the id without loading); it may be set with an id or an object. Getters convert plainly: text "2" reads as int 2; null reads as 0, false, ZERO or null.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Field;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.orm.EntityStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, DynamicObject> references = new HashMap<>();

    /** A new object with defaults: 0, false, empty text, null and empty entries. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Field field : type.getProperties()) {
            Object value = null;
            switch (field.kind) {
                case TEXT: value = ""; break;
                case LONG: value = 0L; break;
                case INT: value = 0; break;
                case DECIMAL: value = BigDecimal.ZERO; break;
                case BOOLEAN: value = Boolean.FALSE; break;
                case ENTRY: value = new DynamicObjectCollection(field.entryType); break;
                default:
            }
            values.put(field.name, value);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The value of a field or of a dotted path through references (an entry: its first row). */
    public Object get(String name) {
        Field field = type.getProperty(name);
        if (field != null) {
            return field.kind == Kind.REF ? reference(field) : values.get(field.name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Field first = type.getProperty(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (first != null && first.kind == Kind.REF) {
                if ("id".equalsIgnoreCase(rest)) {
                    return values.get(first.name);
                }
                DynamicObject target = reference(first);
                return target == null ? null : target.get(rest);
            }
            if (first != null && first.kind == Kind.ENTRY) {
                DynamicObjectCollection rows = (DynamicObjectCollection) values.get(first.name);
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no property " + name);
    }

    /** Sets a field, converted to its kind; a reference takes an id or an object. */
    public void set(String name, Object value) {
        Field field = type.getProperty(name);
        if (field == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        references.remove(field.name);
        if (field.kind == Kind.REF && value instanceof DynamicObject) {
            references.put(field.name, (DynamicObject) value);
            value = ((DynamicObject) value).getPkValue();
        }
        if (field.kind == Kind.ENTRY) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(field.name);
            rows.clear();
            rows.addAll((DynamicObjectCollection) value);
            return;
        }
        values.put(field.name, convert(field.kind, value));
    }

    private DynamicObject reference(Field field) {
        Object id = values.get(field.name);
        if (id == null || toLong(id) == 0L) {
            return null;
        }
        DynamicObject target = references.get(field.name);
        if (target == null) {
            target = EntityStore.loadById(field.refEntity, id);
            references.put(field.name, target);
        }
        return target;
    }

    public String getString(String name) {
        return toText(get(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = toDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(toBoolean(get(name)));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** A value converted to the Java type that a field of that kind holds. */
    public static Object convert(Kind kind, Object value) {
        switch (kind) {
            case TEXT: return toText(value);
            case LONG: case REF: return value == null ? null : toLong(value);
            case INT: return value == null ? null : (int) toLong(value);
            case DECIMAL: return toDecimal(value);
            case DATE: return toDate(value);
            case BOOLEAN: return toBoolean(value);
            default: return value;
        }
    }

    public static String toText(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : String.valueOf(value);
    }

    public static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value instanceof Boolean ? toText(value) : value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static Date toDate(Object value) {
        if (value instanceof LocalDate) {
            value = ((LocalDate) value).atStartOfDay();
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        return value == null ? null : new Date(((Date) value).getTime());
    }

    public static Boolean toBoolean(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
