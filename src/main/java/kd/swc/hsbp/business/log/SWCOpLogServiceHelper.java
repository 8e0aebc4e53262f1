/*
 * Writes one operation log row (entity hsbp_oplog): app, entity, operation key and name, the
 * description with its {0}, {1}... filled from the arguments, the current user and the time.
 */
package kd.swc.hsbp.business.log;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SWCOpLogServiceHelper {

    public static void addOpLog(String appId, String entityNumber, String opKey, String opName,
                                MultiLangEnumBridge description, String[] args) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbp_oplog");
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("appid", appId);
        log.set("entitynumber", entityNumber);
        log.set("opkey", opKey);
        log.set("opname", opName);
        log.set("opdescription", MessageFormat.format(description.loadKDString(), (Object[]) args));
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        helper.save(new DynamicObject[]{log});
    }
}
