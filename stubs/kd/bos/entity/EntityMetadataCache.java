/*
 * Stand-in for the platform's metadata cache: the entity types of the schema file.
 */
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return EntitySchema.type(entityName);
    }
}
