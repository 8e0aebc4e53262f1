/*
 * Builds the verification details of imported history data: one detail row per temporary row that
 * failed a check, holding the verification record, the row, the failure type and the reason.
 */
package kd.swc.hscs.business.hisdata.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;

public class DataCheckUtils {

    /**
     * A new, unsaved hsas_verifydetail row for the temporary row that failed with the given type
     * and reason.
     */
    public static DynamicObject getVerifyDetailObj(DynamicObjectType type, DynamicObject temporaryData, String failType,
                                                   ImportTaskFailMsgEnum msgEnum, Long verifyRecordId) {
        DynamicObject verifyDetail = (DynamicObject) type.createInstance();
        verifyDetail.set("verifyrecord", verifyRecordId);
        verifyDetail.set("temporarydata", temporaryData.getLong("id"));
        verifyDetail.set("failtype", failType);
        verifyDetail.set("failmsg", msgEnum.getMsg());
        verifyDetail.set("creator", RequestContext.get().getCurrUserId());
        verifyDetail.set("createtime", new Date());
        return verifyDetail;
    }
}
