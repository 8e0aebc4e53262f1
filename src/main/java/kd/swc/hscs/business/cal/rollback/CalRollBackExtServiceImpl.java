/*
 * Default implementation of the calRollBack extension point: it adds nothing to a rollback; a
 * replacement registered for the extension point handles its own data after a rollback.
 */
package kd.swc.hscs.business.cal.rollback;

import kd.sdk.swc.hscs.business.extpoint.ICalRollBackExtService;

public class CalRollBackExtServiceImpl implements ICalRollBackExtService {
}
