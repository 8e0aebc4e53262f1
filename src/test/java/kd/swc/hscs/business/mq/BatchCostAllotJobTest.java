package kd.swc.hscs.business.mq;

import static kd.swc.hscs.business.TestDb.rows;
import static kd.swc.hscs.business.TestDb.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.example.Start;

/**
 * Allocating a batch's salary costs: the example data has persons 7031 (1000) and 7032
 * (500) calculated, 7033 uncalculated without results, and an adapter splitting 60/40. Here 7031
 * has 1000.05 and the adapter splits 70/30, which rounded share by share gives a cent too much.
 */
class BatchCostAllotJobTest {

    @BeforeAll
    static void loadData() throws Exception {
        Start.sql("examples/costallot.sql");
        update("UPDATE t_hsas_caltable_hsas_caltableentry SET fcalamountvalue = ? WHERE fentryid = ?",
                new BigDecimal("1000.05"), 7061L);
        update("UPDATE t_hsas_costadapter_entryentity SET fproportion = ? WHERE fentryid = ?", 70, 7081L);
        update("UPDATE t_hsas_costadapter_entryentity SET fproportion = ? WHERE fentryid = ?", 30, 7082L);
    }

    @Test
    void allocatesEachResultByTheAdapterAndClosesTheRecord() throws Exception {
        Start.costAllot(7090L, 7080L, Arrays.asList(7041L, 7042L, 7043L), 500);

        // each person's shares add up to the amount: the last cost centre takes what the others leave
        assertEquals(Arrays.asList("7031 7071 700.04", "7031 7072 300.01", "7032 7071 350.00", "7032 7072 150.00"),
                rows("SELECT fcalperson, fcostcenter, CAST(famount AS DECIMAL(20, 2)) FROM t_hsas_costallotdetail"
                        + " WHERE fallotrecord = ? ORDER BY fcalperson, fcostcenter", 7090L));
        assertEquals(Arrays.asList("3 2"), rows("SELECT fhandledcount, fstatus FROM t_hsas_costallotrecord WHERE fid = 7090"));
        // the file without results gives no rows and its person stays not allocated
        assertEquals(Arrays.asList("7031 B", "7032 B", "7033 A"),
                rows("SELECT fid, fallotstatus FROM t_hsas_calperson WHERE fid IN (7031, 7032, 7033) ORDER BY fid"));
    }

    @Test
    void acknowledgesItsMessage() {
        Map<String, Object> message = new HashMap<>(4);
        message.put("costAllotDyId", 7090L);
        message.put("total", 0);
        message.put("salaryFileList", List.of());
        List<String> acked = new ArrayList<>();
        new BatchCostAllotConsumer().onMessage(message, "m1", false, acked::add);
        assertEquals(List.of("m1"), acked);
    }
}
