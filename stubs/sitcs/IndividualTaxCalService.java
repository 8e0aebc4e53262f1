/*
 * Stand-in for the outside tax service (app "sitcs", service "IndividualTaxCalService"), answering
 * what payroll calls on it. cancelCalculate cancels the tax data of each source data key it is
 * sent and holds the operation's business lock (operateKey) until release frees it. Its answer is
 * computed from the request and the calculation persons (hsas_calperson) the keys name: the tax data
 * of a person whose tax state is declared (taxstatus 4) cannot be cancelled and that key is refused
 * with a message; a key naming no person fails; every other key is cancelled. A request without
 * operateKey or data fails as a whole.
 */
package sitcs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.TaxStateEnum;

public class IndividualTaxCalService {

    private final Set<String> heldOperateKeys = ConcurrentHashMap.newKeySet();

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
        List<String> keys = new ArrayList<>(data.size());
        data.forEach(entry -> keys.add(entry.get("srcDataKey")));
        Map<String, String> taxStates = new HashMap<>(keys.size());
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id,taxstatus",
                new QFilter[] {new QFilter("id", "in", keys)})) {
            taxStates.put(person.getString("id"), person.getString("taxstatus"));
        }
        List<Map<String, Object>> answers = new ArrayList<>(data.size());
        for (String key : keys) {
            String taxState = taxStates.get(key);
            String message = taxState == null ? "no tax data for key " + key
                    : TaxStateEnum.DECLARED.getCode().equals(taxState) ? "tax data of key " + key + " is declared and cannot be cancelled" : null;
            Map<String, Object> answer = new HashMap<>(4);
            answer.put("dataKey", key);
            answer.put("success", message == null);
            answer.put("status", message == null ? 200 : 500);
            answer.put("message", message);
            answers.add(answer);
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
}
