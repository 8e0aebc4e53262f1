/*
 * Stand-in for the platform's address of an application's parameters (app, organisation, view).
 * This stand-in keeps one set of parameters, the Java system properties, so the address only
 * names them.
 */
package kd.bos.entity.param;

public class AppParam {

    private String appId;

    private Long orgId;

    private String viewType;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
