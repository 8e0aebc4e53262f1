/*
 * Progress of a calculation request in its progress cache.
 */
package kd.swc.hsbp.business.formula.utils;

import java.util.HashMap;
import java.util.Map;

import kd.swc.hsbp.common.cache.ISWCAppCache;

public class FormulaCacheUtils {

    /**
     * Adds the counts to the progress kept under progressKey, a map of "success", "fail" and
     * "stop" counts. Updates of one cache run one at a time.
     */
    public static void updateProgress(ISWCAppCache progressCache, int successCount, int failCount, int stopCount, String progressKey) {
        synchronized (progressCache) {
            Map<String, Integer> progress = progressCache.get(progressKey, Map.class);
            progress = progress == null ? new HashMap<>(4) : new HashMap<>(progress);
            progress.merge("success", successCount, Integer::sum);
            progress.merge("fail", failCount, Integer::sum);
            progress.merge("stop", stopCount, Integer::sum);
            progressCache.put(progressKey, progress);
        }
    }
}
