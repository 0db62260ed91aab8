/*
 * Tests the partial reserve removal form, opened either directly with record ids or from the
 * reserve record list. Each test is seeded with one material in pcs, box and kg on one balance,
 * plus a locked reserve and a weak reserve on that balance. Typing a release quantity recalculates
 * the row's other quantities, capped at the reserved amounts. The OK button writes the reduced
 * records, balance locks, operation logs, release records and app logs, then closes the form and
 * tells the list. Refused, failed and closed forms leave the stored data unchanged, and the record
 * locks taken by the list are freed in every case.
 */
package kd.mpscmm.msbd.reserve.form;

import static kd.mpscmm.msbd.reserve.form.ReserveRecordListPluginTest.RECORD;
import static kd.mpscmm.msbd.reserve.form.ReserveRecordListPluginTest.locked;
import static kd.mpscmm.msbd.reserve.form.ReserveRecordListPluginTest.openRecordList;
import static kd.mpscmm.msbd.reserve.form.ReserveRecordListPluginTest.refreshCount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Button;
import kd.bos.list.ListView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestBase;
import kd.mpscmm.msbd.reserve.business.ReleaseHelper;

class PartRemoveFormPluginTest extends ReserveTestBase {

    /**
     * Primary keys of the seeded balance and the two records. The list is kept so tests can check
     * its notifications and refreshes after the form closes.
     */
    private Object balance;
    private Object r1;
    private Object r2;
    private ListView list;

    /**
     * 1 box = 10 pcs, 1 kg = 5 pcs, direction "B" (kg drives the others). Record 1 (20 pcs, 2 box, 4 kg) is locked on
     * the balance; record 2 (8 pcs, 1 box, 2 kg) is a weak reserve.
     */
    @BeforeEach
    void seed() {
        // The balance mapping is saved first; the records below point at the balance through
        // bal_obj and bal_id.
        saveBalanceMapping();
        Object pcs = save("bd_measureunits", "number", "pcs").getPkValue();
        Object box = save("bd_measureunits", "number", "box").getPkValue();
        Object kg = save("bd_measureunits", "number", "kg").getPkValue();
        Object material = save("bd_material", "number", "M1", "baseunit", pcs, "auxptyunit", kg, "unitconvertdir",
            "B").getPkValue();
        save("bd_measureunitconv", "material", material, "srcunit", box, "desunit", pcs, "numerator", dec("10"),
            "denominator", dec("1"));
        save("bd_measureunitconv", "material", material, "srcunit", kg, "desunit", pcs, "numerator", dec("5"),
            "denominator", dec("1"));
        // The balance's locked amounts (20 pcs, 2 box, 4 kg) equal record 1, because the weak
        // record 2 does not lock the balance.
        balance = save("im_inv_realbalance", "material", material, "baseqty", dec("100"), "lockbaseqty", dec("20"),
            "lockqty", dec("2"), "lockqty2nd", dec("4")).getPkValue();
        Object[] common = {"bill_obj", "msmod_reservebill", "bill_no", "RB-1", "bal_obj", "im_inv_realbalance",
            "bal_id", balance, "s_materiel", material, "s_baseunit", pcs, "s_unit", box, "s_unit2nd", kg};
        r1 = record(common, "20", "2", "4", false);
        r2 = record(common, "8", "1", "2", true);
        // Cleared after seeding, so each test counts only the app logs written by the removal
        // itself.
        LogServiceHelper.getLogs().clear();
    }

    /**
     * Saves the shared fields first, then sets the three quantities and the weak flag and saves
     * again. The returned key is what the form's "ids" parameter expects.
     */
    private static Object record(Object[] common, String baseQty, String qty, String qty2nd, boolean weak) {
        DynamicObject record = save(RECORD, common);
        record.set("base_qty", dec(baseQty));
        record.set("qty", dec(qty));
        record.set("qty2nd", dec(qty2nd));
        record.set("isweak", weak);
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record.getPkValue();
    }

    private static FormView openForm(Object... ids) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("msmod_reserve_remove");
        parameter.setCustomParam("ids", ids);
        return new FormView(parameter, new PartRemoveFormPlugin());
    }

    /** The record list starts the removal of both records; the host opens the form it shows. */
    private FormView openFromList() {
        list = openRecordList(null);
        ReserveRecordListPluginTest.grantRemove();
        list.select(r1, r2);
        list.clickItem("partremove");
        // The host opens the form in the app of the list.
        FormShowParameter parameter = list.getShownForms().get(0);
        parameter.setAppId("msmod");
        return new FormView(parameter, new PartRemoveFormPlugin());
    }

    private static void ok(FormView form) {
        form.<Button>getControl("btnok").click();
    }

    /**
     * Fields is a comma-separated list read in one query. Expected values are matched to it by
     * position, so both must have the same order and length.
     */
    private static void assertQtys(String entity, String fields, Object id, String... expected) {
        DynamicObject row = queryOne(entity, fields, id);
        String[] names = fields.split(",");
        for (int i = 0; i < names.length; i++) {
            assertDec(expected[i], row.getBigDecimal(names[i]));
        }
    }

    @Test
    void typingAReleaseQuantityRecalculatesTheOthersWithinTheReservedAmounts() {
        IDataModel model = openForm(r1, r2).getModel();
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(r1, rows.get(0).get("id"));
        assertDec("20", rows.get(0).getBigDecimal("base_qty"));

        // Row 0 reserves 20 pcs, 2 box and 4 kg. 3 kg gives 15 pcs and 1.5 box. 5 kg exceeds the 4
        // kg reserved, so the last values stay. 21 pcs exceeds 20 and is also put back. 5 pcs
        // gives 0.5 box but leaves kg at 3.
        String[][] steps = {
            // field typed, value, row, then the row's release base quantity, quantity and kg quantity
            {"releaseqty", "1", "0", "10", "1", "0"}, // direction "B": the boxes give the pcs but not the kg
            {"releaseqty", "3", "0", "10", "1", "0"}, // more than the 2 boxes reserved is put back
            {"releaseqty2nd", "3", "0", "15", "1.5", "3"},
            {"releaseqty2nd", "5", "0", "15", "1.5", "3"},
            {"releasebaseqty", "21", "0", "15", "1.5", "3"},
            {"releasebaseqty", "5", "0", "5", "0.5", "3"},
            {"releaseqty", "1", "1", "8", "1", "0"}}; // 10 pcs, capped at the 8 pcs reserved
        for (String[] step : steps) {
            int row = Integer.parseInt(step[2]);
            model.setValue(step[0], dec(step[1]), row);
            assertDec(step[3], rows.get(row).getBigDecimal("releasebaseqty"));
            assertDec(step[4], rows.get(row).getBigDecimal("releaseqty"));
            assertDec(step[5], rows.get(row).getBigDecimal("releaseqty2nd"));
        }
    }

    @Test
    void okRemovesTheReleasedQuantitiesAndTellsTheList() {
        // Registers an app id for "msmod", which openFromList sets on the form. The app log must
        // then carry this id.
        AppMetadataCache.register("msmod", "APP-ID-1");
        FormView form = openFromList();
        form.getModel().setValue("releaseqty", dec("1"), 0);
        form.getModel().setValue("releaseqty", dec("1"), 1);
        ok(form);

        assertTrue(form.isClosed());
        assertEquals(List.of("success: 预留解除成功。"), list.getNotifications());
        assertEquals(1, refreshCount(list));
        // Record 1 releases 1 box, that is 10 pcs and no kg. It keeps 10 pcs and 1 box, and its 4
        // kg is untouched.
        assertQtys(RECORD, "base_qty,qty,qty2nd", r1, "10", "1", "4");
        // Record 2 is released in full and deleted; being weak it gave nothing back to the balance.
        assertNull(queryOne(RECORD, "id", r2));
        // The balance loses only record 1's release: 20 pcs, 2 box, 4 kg become 10, 1, 4.
        assertQtys("im_inv_realbalance", "lockbaseqty,lockqty,lockqty2nd", balance, "10", "1", "4");
        DynamicObjectCollection logs = QueryServiceHelper.query(null, "msmod_reserve_oplog", "reserveid,baseqty,op",
            new QFilter("balid", "=", balance).toArray(), "reserveid");
        assertEquals(2, logs.size());
        // Logs are sorted by reserveid, so record 1's -10 comes before record 2's -8, which is
        // logged as a "remove".
        assertDec("-10", logs.get(0).getBigDecimal("baseqty"));
        assertDec("-8", logs.get(1).getBigDecimal("baseqty"));
        assertEquals("remove", logs.get(1).getString("op"));
        assertEquals(2, QueryServiceHelper.query("msmod_release_record", "id", null).size());
        List<AppLogInfo> appLogs = LogServiceHelper.getLogs();
        assertEquals(2, appLogs.size());
        assertEquals("partremove", ((OpLogAppInfo) appLogs.get(0)).getOpKey());
        assertEquals(String.valueOf(r1), appLogs.get(0).getKeyWord());
        assertEquals("APP-ID-1", appLogs.get(0).getBizAppID());
        assertFalse(locked(r1) || locked(r2));

        // A second partial removal from the same list is a new request: r1 keeps a reserve and gets no removal marker,
        // so its full removal later gives the rest back.
        list.select(r1);
        list.clickItem("partremove");
        FormView second = new FormView(list.getShownForms().get(1), new PartRemoveFormPlugin());
        second.getModel().setValue("releaseqty", dec("0.5"), 0);
        ok(second);
        // Half a box is 5 pcs, so record 1 drops from 10 pcs and 1 box to 5 pcs and 0.5 box.
        assertQtys(RECORD, "base_qty,qty", r1, "5", "0.5");
        assertEquals(0, QueryServiceHelper.query("msmod_reserve_removeop", "id", null).size());
        ReleaseHelper.removeReserveByReserveRecord(
            List.of(BusinessDataServiceHelper.load(RECORD, null, new QFilter("id", "=", r1).toArray())));
        // The balance went 10, then 5 after the second partial removal, then 0 after the full
        // removal of the remaining 5 pcs.
        assertQtys("im_inv_realbalance", "lockbaseqty", balance, "0");
    }

    @Test
    void okIsRefusedWithoutRowsOrWithAnAllZeroRow() {
        // No record has id -1, so the form has no rows and OK is refused with the "select records
        // first" error.
        FormView empty = openForm(-1L);
        ok(empty);
        FormView form = openForm(r1, r2);
        form.getModel().setValue("releaseqty", dec("1"), 0);
        ok(form);

        assertEquals(List.of("error: 请先选择要解除的预留记录。"), empty.getNotifications());
        // Row numbers in the tip start at 1. Row 2 is record 2, whose three release quantities
        // were never set.
        assertEquals(List.of("tip: 第2行解除基本数量、解除数量、解除辅助数量不能全为0。"), form.getNotifications());
        assertFalse(form.isClosed());
        assertQtys(RECORD, "base_qty", r1, "20");
    }

    @Test
    void aFailedRemovalIsShownAndKeepsTheFormOpen() {
        FormView form = openForm(r1);
        // 2 boxes is 20 pcs, all of record 1, and was accepted while the record still held 2
        // boxes.
        form.getModel().setValue("releaseqty", dec("2"), 0);
        // Meanwhile the record was reduced elsewhere.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(r1, RECORD, "qty");
        record.set("qty", dec("1"));
        SaveServiceHelper.save(new DynamicObject[] {record});
        ok(form);

        // The stored record now holds 1 box, so the removal fails. The error names row 1, and
        // neither the record nor the balance lock changes.
        assertEquals(List.of("error: 预留记录部分解除失败：第1行，预留解除基本数量不能大于预留基本数量。"), form.getNotifications());
        assertFalse(form.isClosed());
        assertQtys(RECORD, "base_qty,qty", r1, "20", "1");
        assertQtys("im_inv_realbalance", "lockbaseqty", balance, "20");
    }

    @Test
    void closingTheFormFreesTheLocksAndLeavesTheListAsItWas() {
        FormView form = openFromList();
        // The list locks both records when it opens the form. Closing without OK must free them
        // without a notification or a list refresh.
        assertTrue(locked(r1) && locked(r2));
        form.close();

        assertFalse(locked(r1) || locked(r2));
        assertTrue(list.getNotifications().isEmpty());
        assertEquals(0, refreshCount(list));
    }
}
