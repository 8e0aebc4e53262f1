/*
 * Stand-in for the platform's operation service, run locally: "save" saves the rows (kd.bos.orm
 * .EntityStore) all at once, or row by row when that fails, reporting each failed row with its pk
 * and the database's message; when every row fails, the operation fails as a whole.
 */
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey);
        }
        OperationResult result = new OperationResult();
        try {
            EntityStore.save(dataEntities);
        } catch (RuntimeException whole) {
            for (DynamicObject dataEntity : dataEntities) {
                try {
                    EntityStore.save(new DynamicObject[] {dataEntity});
                } catch (RuntimeException e) {
                    result.addError(dataEntity.getPkValue(), e.getMessage());
                }
            }
            if (result.getAllErrorOrValidateInfo().size() == dataEntities.length) {
                result.setMessage(whole.getMessage());
            }
        }
        return result;
    }
}
