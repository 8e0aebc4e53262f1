package kd.swc.hscs.business.addperson.service;

import kd.sdk.swc.hsas.business.extpoint.calperson.IAddCalPersonExtService;

/**
 * 添加核算人员-扩展接口：the default implementation of the afterPackagePerson extension point; it
 * keeps the interface's default behaviour and runs when no replacement is registered.
 */
public class AddCalPersonExtService implements IAddCalPersonExtService {
}
