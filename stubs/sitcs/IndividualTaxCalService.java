/*
 * Stand-in for the outside tax service (app "sitcs", service "IndividualTaxCalService"), answering
 * what payroll calls on it. cancelCalculate cancels the tax data of each source data key it is
 * sent and holds the operation's business lock (operateKey) until release frees it. Its answer is
 * computed from the request: every key that is an id (all digits) is cancelled; any other key
 * fails; a request without operateKey or data fails as a whole.
 */
package sitcs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IndividualTaxCalService {

    private final Set<String> heldOperateKeys = ConcurrentHashMap.newKeySet();

    private final List<String> cancelledKeys = new CopyOnWriteArrayList<>();

    public Map<String, Object> cancelCalculate(Map<String, Object> request) {
        Map<String, Object> response = new HashMap<>(4);
        String operateKey = (String)request.get("operateKey");
        @SuppressWarnings("unchecked")
        List<Map<String, String>> data = (List<Map<String, String>>)request.get("data");
        if (operateKey == null || data == null) {
            response.put("success", false);
            response.put("message", "operateKey and data are required");
            return response;
        }
        heldOperateKeys.add(operateKey);
        List<Map<String, Object>> answers = new ArrayList<>(data.size());
        for (Map<String, String> entry : data) {
            String key = entry.get("srcDataKey");
            boolean valid = key != null && key.matches("\\d+");
            Map<String, Object> answer = new HashMap<>(4);
            answer.put("dataKey", key);
            answer.put("success", valid);
            answer.put("status", valid ? 200 : 500);
            answer.put("message", valid ? null : "no tax data for key " + key);
            answers.add(answer);
            if (valid) {
                cancelledKeys.add(key);
            }
        }
        response.put("success", true);
        response.put("data", answers);
        return response;
    }

    /** Frees the business lock of the operation key; fails when nothing is held for it. */
    public Map<String, Object> release(Map<String, Object> request) {
        boolean held = heldOperateKeys.remove(String.valueOf(request.get("operateKey")));
        Map<String, Object> response = new HashMap<>(2);
        response.put("success", held);
        response.put("message", held ? null : "nothing held for " + request.get("operateKey"));
        return response;
    }

    /** The source data keys cancelled so far, in order. */
    public List<String> getCancelledKeys() {
        return cancelledKeys;
    }

    /** The operation keys whose business lock is held. */
    public Set<String> getHeldOperateKeys() {
        return heldOperateKeys;
    }
}
