package kd.swc.hsbp.common.constants;

/**
 * Constants shared by the salary apps.
 */
public final class SWCConstants {

    /**
     * Database route of the salary apps, used for raw SQL.
     */
    public static final String SWC_ROUETE = "swc";
}
