package kd.swc.hsbp.common.history.model;

/**
 * Constants of history-versioned base data.
 */
public final class SWCHisBaseConstants {

    /**
     * The datastatus codes of versions that count as real data: "0" not yet in force, "1" in force
     * and "2" no longer in force; discarded versions ("-1") are left out.
     */
    public static String[] getValidStatus() {
        return new String[]{"0", "1", "2"};
    }
}
