package kd.swc.hscs.business.mq;

import static kd.swc.hscs.business.TestDb.execute;
import static kd.swc.hscs.business.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.example.Start;
import kd.bos.mq.MessageQueue;
import kd.bos.orm.EntityStore;
import kd.bos.threads.WorkerPools;

/**
 * Allocating a batch's salary costs (issue 7): the example data has persons 7031 (1000) and 7032
 * (500) calculated, 7033 uncalculated without results, and an adapter splitting 60/40.
 */
class BatchCostAllotJobTest {

    @BeforeAll
    static void loadData() throws Exception {
        Start.sql("examples/costallot.sql");
        execute("INSERT INTO t_hsas_costallotrecord (fid, fcaltask, fhandledcount, fstatus) VALUES (7091, 7010, 0, '1')");
    }

    @Test
    void allocatesEachResultByTheAdapterAndClosesTheRecord() throws Exception {
        Start.costAllot(7090L, 7080L, Arrays.asList(7041L, 7042L, 7043L), 500);

        assertEquals(Arrays.asList("7031 7071 600", "7031 7072 400", "7032 7071 300", "7032 7072 200"),
                rows("SELECT fcalperson, fcostcenter, CAST(famount AS INT) FROM t_hsas_costallotdetail"
                        + " WHERE fallotrecord = 7090 ORDER BY fcalperson, fcostcenter"));
        assertEquals(Arrays.asList("3 2"), rows("SELECT fhandledcount, fstatus FROM t_hsas_costallotrecord WHERE fid = 7090"));
        // the file without results gives no rows and its person stays not allocated
        assertEquals(Arrays.asList("7031 B", "7032 B", "7033 A"),
                rows("SELECT fid, fallotstatus FROM t_hsas_calperson WHERE fid IN (7031, 7032, 7033) ORDER BY fid"));
    }

    @Test
    void recordStaysOpenUntilTotalFilesAreHandled() throws Exception {
        // the consumer acknowledges the message it took
        List<String> acked = new ArrayList<>();
        new BatchCostAllotConsumer().onMessage(message(Arrays.asList(7043L), "1"), "m1", false, acked::add);
        assertEquals(Arrays.asList("m1"), acked);
        assertEquals(Arrays.asList("1 1"), rows("SELECT fhandledcount, fstatus FROM t_hsas_costallotrecord WHERE fid = 7091"));
        assertEquals(Arrays.asList("0"), rows("SELECT COUNT(*) FROM t_hsas_costallotdetail WHERE fallotrecord = 7091"));

        publish(Arrays.asList(7041L, 7042L), "2");
        WorkerPools.awaitIdle();
        assertEquals(Arrays.asList("3 2"), rows("SELECT fhandledcount, fstatus FROM t_hsas_costallotrecord WHERE fid = 7091"));
        assertEquals(Arrays.asList("4"), rows("SELECT COUNT(*) FROM t_hsas_costallotdetail WHERE fallotrecord = 7091"));
    }

    /** One batch message of record 7091 (three files in all) as the allocation operation sends it. */
    private static void publish(List<Long> files, String batchId) {
        MessageQueue.publish("hscs_costallot", message(files, batchId));
    }

    private static Map<String, Object> message(List<Long> files, String batchId) {
        Map<String, Object> message = new HashMap<>(16);
        message.put("calTaskId", 7010L);
        message.put("costAllotDyId", 7091L);
        message.put("costHrOrgId", 1L);
        message.put("recordId", 7015L);
        message.put("strategy", "1");
        message.put("costAdapterObj", EntityStore.loadById("hsas_costadapter", 7080L));
        message.put("batchList", Arrays.asList(1L, 2L));
        message.put("total", 3);
        message.put("salaryFileList", files);
        message.put("batchId", batchId);
        return message;
    }
}
