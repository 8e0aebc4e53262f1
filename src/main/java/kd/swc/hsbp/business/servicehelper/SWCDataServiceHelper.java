/*
 * Data access for one entity, by name: queries that return whole objects (with entries and lazily
 * followed references, whatever the select string) or flat rows keyed by the select strings,
 * saves, updates and deletes. The select string of a whole-object query only names what the
 * caller reads.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {

    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private MainEntityType type() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return (DynamicObject) type().createInstance();
    }

    /** The object with that id, or null. */
    public DynamicObject queryOne(String selectProperties, Object id) {
        return queryOne(selectProperties, new QFilter("id", "=", id).toArray());
    }

    /** The first object that matches, or null. */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = query(selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return EntityStore.load(type(), filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The objects with those ids. */
    public DynamicObject[] query(Object[] ids) {
        return query("id", new QFilter("id", "in", ids).toArray());
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return query(ids);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("id", filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters, String orderBy) {
        return EntityStore.queryFlat(type(), selectProperties, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters).toArray(new DynamicObject[0]);
    }

    /** Inserts the new objects (id assigned when 0) and updates the others. */
    public void save(DynamicObject[] objects) {
        EntityStore.save(objects);
    }

    public void save(List<DynamicObject> objects) {
        save(objects.toArray(new DynamicObject[0]));
    }

    public void save(DynamicObject object) {
        save(new DynamicObject[] {object});
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public void updateOne(DynamicObject object) {
        save(object);
    }

    /** Deletes the objects that match; returns how many. */
    public int deleteByFilter(QFilter[] filters) {
        return EntityStore.delete(type(), filters);
    }

    public void delete(Object[] ids) {
        EntityStore.deleteByIds(type(), Arrays.asList(ids));
    }
}
