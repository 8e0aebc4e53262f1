package kd.sdk.swc.hscs.business.extpoint;

import kd.sdk.swc.hscs.common.events.AfterCreatePayDetailEvent;

/**
 * Extension point for creating pay details; by default it changes nothing.
 */
public interface IPayDetailExtService {

    /**
     * Called with the built pay detail rows before they are checked and saved.
     */
    default void afterCreatePayDetail(AfterCreatePayDetailEvent event) {
    }
}
