/*
 * Stand-in for the platform's main entity type: an entity of the schema, table t_NAME, key fid.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name, "t_" + name);
    }
}
