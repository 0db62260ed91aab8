/*
 * Checks that ReserveRecordUpgradeNewServiceImpl writes demand fields (r_) from the reserve bill
 * and supply fields (s_) from the balance into reserve records, through field mappings. Only
 * records with base_qty or qty are rewritten. Fields that no mapping supplies are reset, even if
 * they held values.
 */
package kd.mpscmm.mscommon.mservice.common.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.ReserveTestBase;

class ReserveRecordUpgradeNewServiceImplTest extends ReserveTestBase {

    private static final String RECORD = "msmod_reserve_record";
    private static final String FIELDS = "r_invorg,r_sale_dept,s_materiel,s_lotnum,s_owner_type,s_warehouse";

    @Test
    void recordsWithAQuantityGetTheirDemandAndSupplyInfoWrittenIn() {
        saveBalanceMapping();
        // Maps the bill's org onto the request model's invorg, so the reserved record's r_invorg
        // is expected to equal the bill's org.
        saveMapping("msmod_reservebill", "msmod_std_request_bill", "invorg", "org");
        Object org = save("bos_org", "number", "O1").getPkValue();
        Object bill = save("msmod_reservebill", "org", org).getPkValue();
        Object material = save("bd_material", "number", "M1").getPkValue();
        Object balance = save("im_inv_realbalance", "material", material, "lotnum", "L1").getPkValue();
        // r_sale_dept 7 and s_warehouse 9 are preset so the test can show the upgrade overwrites
        // unmapped fields and does not only fill blanks.
        Object reserved = save(RECORD, "bill_obj", "msmod_reservebill", "bill_id", bill, "bal_obj",
            "im_inv_realbalance", "bal_id", balance, "base_qty", dec("2"), "r_sale_dept", 7L, "s_warehouse", 9L)
            .getPkValue();
        // No bill is linked, only a balance and qty. The record is still expected to get
        // s_materiel, so the supply side depends on the balance alone.
        Object withQty = save(RECORD, "bal_obj", "im_inv_realbalance", "bal_id", balance, "qty", dec("1"))
            .getPkValue();
        // s_lotnum is preset to "old" so an untouched record can be told apart from an upgraded
        // one, which would get "L1".
        Object only2nd = save(RECORD, "bal_obj", "im_inv_realbalance", "bal_id", balance, "qty2nd", dec("1"),
            "s_lotnum", "old").getPkValue();

        assertTrue(new ReserveRecordUpgradeNewServiceImpl().beforeExecuteSqlWithResult("1", "1", "scm", "x")
            .isSuccess());

        DynamicObject row = queryOne(RECORD, FIELDS, reserved);
        assertEquals(org, row.get("r_invorg"));
        assertEquals(material, row.get("s_materiel"));
        assertEquals("L1", row.getString("s_lotnum"));
        // What the mappings do not give is written as 0 or "".
        assertEquals(0L, row.getLong("r_sale_dept"));
        assertEquals(0L, row.getLong("s_warehouse"));
        assertEquals("", row.getString("s_owner_type"));
        assertEquals(material, queryOne(RECORD, FIELDS, withQty).get("s_materiel"));
        // Only base_qty and qty count as reserved.
        assertEquals("old", queryOne(RECORD, FIELDS, only2nd).getString("s_lotnum"));
    }
}
