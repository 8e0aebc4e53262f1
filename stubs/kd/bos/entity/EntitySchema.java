/*
 * Stand-in for the platform's entity metadata and table creation: reads
 * src/main/resources/schema.txt (format in its header) into entity types and creates or extends
 * their tables (CREATE TABLE IF NOT EXISTS, ALTER TABLE ADD COLUMN IF NOT EXISTS).
 */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Field;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;

public final class EntitySchema {

    private static Map<String, MainEntityType> types;

    /** The entity of that name; an entity missing from the schema is an error. */
    public static MainEntityType type(String entityName) {
        MainEntityType type = types().get(entityName.toLowerCase(Locale.ROOT));
        if (type == null) {
            throw new IllegalArgumentException("entity " + entityName + " is not in schema.txt");
        }
        return type;
    }

    public static synchronized Map<String, MainEntityType> types() {
        if (types == null) {
            types = read();
        }
        return types;
    }

    private static Map<String, MainEntityType> read() {
        Map<String, MainEntityType> result = new LinkedHashMap<>();
        InputStream in = EntitySchema.class.getClassLoader().getResourceAsStream("schema.txt");
        if (in == null) {
            throw new IllegalStateException("schema.txt is not on the class path");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            MainEntityType entity = null;
            DynamicObjectType entry = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.trim().startsWith("#")) {
                    continue;
                }
                int indent = line.length() - line.stripLeading().length();
                String[] words = line.trim().toLowerCase(Locale.ROOT).split("\\s+");
                if (indent == 0) {
                    entity = result.computeIfAbsent(words[0], EntitySchema::newEntity);
                    entry = null;
                } else if (indent <= 2) {
                    entry = null;
                    if ("entry".equals(words[1]) || "multi".equals(words[1])) {
                        Field field = entity.getProperty(words[0]);
                        if (field == null) {
                            entry = new DynamicObjectType(words[0], entity.getTable() + "_" + words[0]);
                            entry.addField(new Field("id", Kind.LONG, "fentryid", null, null));
                            entry.addField(new Field("seq", Kind.INT, "fseq", null, null));
                            entity.addField(new Field(words[0], Kind.ENTRY, null, null, entry));
                        } else {
                            entry = field.entryType;
                        }
                        if ("multi".equals(words[1])) {
                            entry.addField(new Field("fbasedataid", Kind.REF, "fbasedataid", words[2], null));
                        }
                    } else {
                        entity.addField(field(words));
                    }
                } else {
                    entry.addField(field(words));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read schema.txt: " + e.getMessage(), e);
        }
        return result;
    }

    private static MainEntityType newEntity(String name) {
        MainEntityType type = new MainEntityType(name);
        type.addField(new Field("id", Kind.LONG, "fid", null, null));
        return type;
    }

    private static Field field(String[] words) {
        Kind kind;
        switch (words[1]) {
            case "text": kind = Kind.TEXT; break;
            case "long": kind = Kind.LONG; break;
            case "int": kind = Kind.INT; break;
            case "decimal": kind = Kind.DECIMAL; break;
            case "date": kind = Kind.DATE; break;
            case "boolean": kind = Kind.BOOLEAN; break;
            default: kind = Kind.REF;
        }
        return new Field(words[0], kind, "f" + words[0], kind == Kind.REF ? words[1] : null, null);
    }

    /** Creates the missing tables and columns of every entity on that connection. */
    public static void createTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE SEQUENCE IF NOT EXISTS swc_id START WITH 100000000");
            for (MainEntityType entity : types().values()) {
                statement.execute("CREATE TABLE IF NOT EXISTS " + entity.getTable() + " (fid BIGINT PRIMARY KEY)");
                for (Field field : entity.getProperties()) {
                    if (field.kind == Kind.ENTRY) {
                        DynamicObjectType entry = field.entryType;
                        statement.execute("CREATE TABLE IF NOT EXISTS " + entry.getTable()
                                + " (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT)");
                        statement.execute("CREATE INDEX IF NOT EXISTS " + entry.getTable() + "_fid ON "
                                + entry.getTable() + " (fid)");
                        for (Field entryField : entry.getProperties()) {
                            addColumn(statement, entry.getTable(), entryField);
                        }
                    } else {
                        addColumn(statement, entity.getTable(), field);
                    }
                }
            }
        }
    }

    private static void addColumn(Statement statement, String table, Field field) throws SQLException {
        String[] sqlTypes = {"VARCHAR", "BIGINT", "INT", "DECIMAL(38,10)", "TIMESTAMP", "BOOLEAN", "BIGINT"};
        statement.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + field.column + " "
                + sqlTypes[field.kind.ordinal()] + (field.kind == Kind.BOOLEAN ? " DEFAULT FALSE NOT NULL" : ""));
    }
}
