package kd.sdk.swc.hsas.business.extpoint.calperson;

import kd.sdk.swc.hsas.common.events.calperson.AfterAddCalpersonEvent;

/**
 * Extension point for adding calculation persons; by default it changes nothing.
 */
public interface IAddCalPersonExtService {

    /**
     * Called with the built rows before they are saved; a replacement may change them.
     */
    default void afterPackagePerson(AfterAddCalpersonEvent event) {
    }
}
