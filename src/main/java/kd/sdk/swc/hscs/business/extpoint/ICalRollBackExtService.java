package kd.sdk.swc.hscs.business.extpoint;

import kd.sdk.swc.hscs.common.events.CalRollBackEvent;

/**
 * Extension point called after a calculation rollback; by default it does nothing.
 */
public interface ICalRollBackExtService {

    /**
     * Called once per rolled-back batch, so an extension can roll back its own data.
     */
    default void calRollBack(CalRollBackEvent event) {
    }
}
