/*
 * Stand-in for the platform's entity type: an entity or an entry of one, with its fields as read
 * from the schema (kd.bos.entity.EntitySchema), and the ad hoc types of flat query rows.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectType {

    /** Field kinds; REF holds the referenced id, ENTRY a collection of rows of entryType. */
    public enum Kind { TEXT, LONG, INT, DECIMAL, DATE, BOOLEAN, REF, ENTRY }

    /** One field: its name, kind, column, referenced entity (REF) or row type (ENTRY). */
    public static class Field {
        public final String name;
        public final Kind kind;
        public final String column;
        public final String refEntity;
        public final DynamicObjectType entryType;

        public Field(String name, Kind kind, String column, String refEntity, DynamicObjectType entryType) {
            this.name = name;
            this.kind = kind;
            this.column = column;
            this.refEntity = refEntity;
            this.entryType = entryType;
        }
    }

    private final String name;
    private final String table;
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    /** The table, null for the type of flat query rows. */
    public String getTable() {
        return table;
    }

    public List<Field> getProperties() {
        return new ArrayList<>(fields.values());
    }

    /** The field of that name (any case), or null. */
    public Field getProperty(String fieldName) {
        return fields.get(fieldName.toLowerCase(Locale.ROOT));
    }

    public void addField(Field field) {
        fields.putIfAbsent(field.name.toLowerCase(Locale.ROOT), field);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
