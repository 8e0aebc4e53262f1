/*
 * Stand-in for the cost allocation engine (outside this module). For one batch of an allocation
 * run it splits each calculated salary item amount of the batch's salary files (the fully
 * calculated persons of the task and their hsas_caltable results of the calculation record) by
 * the cost adapter's proportions (percent; the last cost centre takes what the earlier shares
 * leave) into hsas_costallotdetail rows, marks those persons
 * allocated (allotstatus "B"; "A" is not allocated), and adds the batch's files to the allocation
 * record, which is done (status "2") once total files are handled. Strategy, HR org and batch
 * list are not needed by this plain split.
 */
package kd.swc.hscs.business.costallot.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class AllotService {

    private static final Log LOG = LogFactory.getLog(AllotService.class);
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final Long calTaskId;
    private final Long recordId;
    private final Long costAllotDyId;
    private final DynamicObject costAdapterObj;
    private final int total;
    private final List<Long> salaryFileList;
    private final String batchId;

    public AllotService(Long calTaskId, Long costAllotDyId, Long hrOrgId, Long recordId, String strategy,
            DynamicObject costAdapterObj, List<Long> batchList, int total, List<Long> salaryFileList, String batchId) {
        this.calTaskId = calTaskId;
        this.recordId = recordId;
        this.costAllotDyId = costAllotDyId;
        this.costAdapterObj = costAdapterObj;
        this.total = total;
        this.salaryFileList = salaryFileList;
        this.batchId = batchId;
    }

    /**
     * Writes the batch's detail rows and counts its files on the allocation record. A file without
     * a calculated person or without results gives no rows; zero amounts give none either.
     */
    public void generateCostAllotDetail() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter personFilter = new QFilter("caltask", "=", calTaskId);
        personFilter.and("salaryfile", "in", salaryFileList);
        personFilter.and("calstatus", "=", CalStateEnum.ALL_CALED.getCode());
        DynamicObject[] persons = helper.query("id,salaryfile,allotstatus", personFilter.toArray());
        Map<Long, DynamicObject> personMap = new HashMap<>(persons.length);
        for (DynamicObject person : persons) {
            personMap.put(person.getLong("id"), person);
        }
        DynamicObjectCollection details = new DynamicObjectCollection();
        if (!personMap.isEmpty()) {
            helper.setEntityName("hsas_caltable");
            QFilter resultFilter = new QFilter("calpersonid", "in", personMap.keySet());
            resultFilter.and("record", "=", recordId);
            DynamicObjectCollection results = helper.queryOriginalCollection("calpersonid,hsas_caltableentry.salaryitem.id,"
                    + "hsas_caltableentry.calamountvalue,hsas_caltableentry.slprorationindex", resultFilter.toArray());
            helper.setEntityName("hsas_costallotdetail");
            for (DynamicObject result : results) {
                BigDecimal amount = result.getBigDecimal("hsas_caltableentry.calamountvalue");
                // Rows of proration segments (index above 0) repeat parts of the index 0 total.
                if (result.getInt("hsas_caltableentry.slprorationindex") != 0 || amount.signum() == 0) {
                    continue;
                }
                DynamicObject person = personMap.get(result.getLong("calpersonid"));
                DynamicObjectCollection centres = costAdapterObj.getDynamicObjectCollection("entryentity");
                BigDecimal rest = amount;
                for (DynamicObject centre : centres) {
                    BigDecimal proportion = centre.getBigDecimal("proportion");
                    // the last centre takes what the earlier shares leave, so the shares add up to the amount
                    BigDecimal share = centre == centres.get(centres.size() - 1) ? rest
                            : amount.multiply(proportion).divide(HUNDRED, 2, RoundingMode.HALF_UP);
                    rest = rest.subtract(share);
                    DynamicObject detail = helper.generateEmptyDynamicObject();
                    detail.set("allotrecord", costAllotDyId);
                    detail.set("caltask", calTaskId);
                    detail.set("calperson", person.getLong("id"));
                    detail.set("salaryfile", person.getLong("salaryfile.id"));
                    detail.set("salaryitem", result.getLong("hsas_caltableentry.salaryitem.id"));
                    detail.set("costcenter", centre.getLong("costcenter.id"));
                    detail.set("proportion", proportion);
                    detail.set("amount", share);
                    detail.set("batchid", batchId);
                    details.add(detail);
                }
                person.set("allotstatus", "B");
            }
            helper.save(details);
            helper.setEntityName("hsas_calperson");
            helper.update(persons);
        }
        LOG.info("cost allot batch {}: {} files, {} detail rows", batchId, salaryFileList.size(), details.size());
        countHandledFiles();
    }

    /**
     * Adds this batch's files to the record under a lock per record, so batches finishing at once
     * do not lose a count; the record is done once the count reaches total.
     */
    private void countHandledFiles() {
        try (DLock lock = DLock.create("costallot_record_" + costAllotDyId)) {
            lock.lock();
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_costallotrecord");
            DynamicObject record = helper.queryOne("id,handledcount,status", costAllotDyId);
            int handled = record.getInt("handledcount") + salaryFileList.size();
            record.set("handledcount", handled);
            record.set("status", handled >= total ? "2" : "1");
            helper.updateOne(record);
        }
    }
}
