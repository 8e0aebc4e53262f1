/*
 * Stand-in for the HR base's background-task progress: records the last progress reported per
 * task id so the example start can show it.
 */
package kd.hr.hbp.business.bgtask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRBackgroundTaskHelper {

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    private final Map<String, Integer> progressByTask = new ConcurrentHashMap<>();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public void feedbackProgress(String taskId, int progress, String description, Map<String, Object> data) {
        progressByTask.put(taskId, progress);
    }

    /** The last progress reported for the task, or null when none was. */
    public Integer getProgress(String taskId) {
        return progressByTask.get(taskId);
    }
}
