/*
 * Tests the reserve record list plugin. Its "partremove" button checks permission, selection and a
 * 1000-row limit, locks each selected record under a "remove" key and opens the removal form
 * modally with the ids. If any record is already locked, the locks just taken are freed. The
 * "updata" operation refills demand and supply fields from the mappings. Hyperlinks open the
 * source bill or balance read-only. Row loading drops records with no quantity, and quick filter
 * defaults depend on the parent form. The static helpers are shared with the removal form tests.
 */
package kd.mpscmm.msbd.reserve.form;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestBase;

class ReserveRecordListPluginTest extends ReserveTestBase {

    static final String RECORD = "msmod_reserve_record";

    /**
     * A null parent form id stands for a list opened on its own. The quick filter test passes
     * other parents.
     */
    static ListView openRecordList(String parentFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(RECORD);
        parameter.setParentFormId(parentFormId);
        return new ListView(parameter, new ReserveRecordListPlugin());
    }

    static void grantRemove() {
        // Grants USER the remove permission on the record entity. Without it the "partremove"
        // click is refused with a permission error.
        PermissionServiceHelper.grant(USER, RECORD, "16D1ZB+L7WH0");
    }

    static boolean locked(Object id) {
        // A record counts as locked when the mutex for the record entity and the "remove"
        // operation is held on its id as a string.
        return MutexHelper.isLocked(RECORD, "remove", String.valueOf(id));
    }

    static int refreshCount(ListView list) {
        return list.<BillList>getControl("billlistap").getRefreshCount();
    }

    @Test
    void partRemoveLocksTheSelectedRecordsAndOpensTheRemovalForm() {
        ListView list = openRecordList(null);
        grantRemove();
        list.select(1L, 2L);
        list.clickItem("partremove");

        assertEquals(1, list.getShownForms().size());
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("msmod_reserve_remove", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertArrayEquals(new Object[] {1L, 2L}, (Object[]) shown.getCustomParam("ids"));
        // The close callback's action id is "partremove", so the list can tell this form's close
        // from others.
        assertEquals("partremove", shown.getCloseCallBack().getActionId());
        assertTrue(locked(1L) && locked(2L));
        // The locks taken here are freed by hand, since this test never opens or closes the
        // removal form.
        MutexHelper.release(RECORD, "remove", "1");
        MutexHelper.release(RECORD, "remove", "2");
    }

    @Test
    void partRemoveIsRefusedWithoutPermissionOrSelectionAndOverTheLimit() {
        ListView list = openRecordList(null);
        list.select(1L);
        list.clickItem("partremove");
        grantRemove();
        list.select();
        list.clickItem("partremove");
        // 1001 ids, one over the 1000-row limit, so the tip appears and nothing is locked.
        list.select(LongStream.rangeClosed(1, 1001).boxed().toArray());
        list.clickItem("partremove");

        // The three clicks give three messages in order: no permission, then no selection (after
        // the grant), then over the limit.
        assertEquals(List.of("error: 无“预留记录”的“预留解除”权限，请联系管理员。", "tip: 请选择要执行的数据。",
            "tip: 预留部分解除一次最多不能超过1000条。"), list.getNotifications());
        assertTrue(list.getShownForms().isEmpty());
        assertFalse(locked(1L));
    }

    @Test
    void aRecordLockedElsewhereCancelsAndFreesTheLocksJustTaken() {
        grantRemove();
        ListView other = openRecordList(null);
        other.select(2L);
        other.clickItem("partremove");
        ListView list = openRecordList(null);
        list.select(1L, 2L, 3L);
        list.clickItem("partremove");

        // Record 2 is held by the other list. The error names data 2, records 1 and 3 are freed
        // again, and record 2 keeps the other list's lock.
        assertEquals(List.of("error: 数据2正在被其他操作锁定，请稍后再试。"), list.getNotifications());
        assertTrue(list.getShownForms().isEmpty());
        assertFalse(locked(1L) || locked(3L));
        assertTrue(locked(2L));
        MutexHelper.release(RECORD, "remove", "2");
    }

    @Test
    void updataCopiesTheDemandAndSupplyInfoIntoTheSelectedRecords() {
        saveBalanceMapping();
        // Maps the reserve bill's org to invorg and the entry field reserveobj to customer. The
        // record points at the second entry, so its customer must be 502, not the first entry's
        // 501.
        saveMapping("msmod_reservebill", "msmod_std_request_bill", "invorg", "org", "customer",
            "billentry.reserveobj");
        Object org = save("bos_org", "number", "O1").getPkValue();
        Object material = save("bd_material", "number", "M1").getPkValue();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("msmod_reservebill");
        bill.set("org", org);
        bill.getDynamicObjectCollection("billentry").addNew().set("reserveobj", 501L);
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
        entry.set("reserveobj", 502L);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        Object balance = save("im_inv_realbalance", "material", material, "org", org, "warehouse", 9L, "lotnum",
            "L1", "billnum", "IN-1").getPkValue();
        Object id = save(RECORD, "bill_obj", "msmod_reservebill", "bill_id", bill.getPkValue(), "billentry_id",
            entry.getPkValue(), "bal_obj", "im_inv_realbalance", "bal_id", balance, "r_sale_dept", 7L).getPkValue();

        ListView list = openRecordList(null);
        list.select(id);
        list.doOperation("updata");

        DynamicObject record = queryOne(RECORD,
            "r_invorg,r_customer,r_sale_dept,r_biz_date,s_materiel,s_org,s_warehouse,s_lotnum,s_billnum", id);
        assertEquals(org, record.get("r_invorg"));
        // 502 shows the customer came from the record's own entry row, found through billentry_id.
        assertEquals(502L, record.getLong("r_customer"));
        // Values the mapping does not give keep what was stored.
        assertEquals(7L, record.getLong("r_sale_dept"));
        assertNull(record.get("r_biz_date"));
        // Supply fields (material, org, warehouse, lot, bill number) come from the balance through
        // the balance mapping.
        assertEquals(material, record.get("s_materiel"));
        assertEquals(org, record.get("s_org"));
        assertEquals(9L, record.getLong("s_warehouse"));
        assertEquals("L1", record.getString("s_lotnum"));
        assertEquals("IN-1", record.getString("s_billnum"));
        assertEquals(1, refreshCount(list));
    }

    @Test
    void theBillNumberAndSupplyNumberLinksOpenTheirBillsReadOnly() {
        Object id = save(RECORD, "bill_obj", "msmod_reservebill", "bill_id", 77L, "bal_obj", "im_inv_realbalance",
            "bal_id", 88L).getPkValue();
        ListView list = openRecordList(null);
        // The qty link opens nothing, so only two forms are shown: the reserve bill 77 and the
        // balance 88.
        list.clickHyperLink("bill_no", id);
        list.clickHyperLink("s_billnum", id);
        list.clickHyperLink("qty", id);

        assertEquals(2, list.getShownForms().size());
        String[] forms = {"msmod_reservebill", "im_inv_realbalance"};
        long[] pks = {77L, 88L};
        for (int i = 0; i < 2; i++) {
            BillShowParameter shown = (BillShowParameter) list.getShownForms().get(i);
            assertEquals(forms[i], shown.getFormId());
            assertEquals(pks[i], shown.getPkId());
            assertEquals(OperationStatus.VIEW, shown.getStatus());
            assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        }
    }

    @Test
    void theListLoadsNewestFirstWithoutAllZeroRecords() {
        Object a = save(RECORD, "create_date", monthsAgo(2), "bill_no", "B1", "billentry_seq", 2, "base_qty",
            dec("1")).getPkValue();
        Object b = save(RECORD, "create_date", monthsAgo(2), "bill_no", "B1", "billentry_seq", 1, "qty",
            dec("1")).getPkValue();
        Object c = save(RECORD, "create_date", monthsAgo(2), "bill_no", "B2", "qty2nd", dec("1")).getPkValue();
        Object d = save(RECORD, "create_date", monthsAgo(1), "bill_no", "A", "base_qty", dec("1")).getPkValue();
        // Record "Z" has no base, unit or second quantity, so the list must not load it.
        save(RECORD, "create_date", monthsAgo(1), "bill_no", "Z");

        List<Object> loaded = new ArrayList<>();
        for (DynamicObject row : openRecordList(null).loadRows()) {
            loaded.add(row.getPkValue());
        }
        // Loaded in the order d, c, b, a. Record d, one month old, comes before the three two
        // months old.
        assertEquals(List.of(d, c, b, a), loaded);
    }

    @Test
    void quickFilterDefaultsAreClearedOnlyWhenOpenedFromAnotherPage() {
        String[] parents = {null, "ide_formdesigner", "sbs_apphome", "bos_portal"};
        // Only a list opened from "bos_portal" loses the "today" default. A null parent,
        // "ide_formdesigner" and "sbs_apphome" keep it.
        Object[] defaults = {"today", "today", "today", null};
        for (int i = 0; i < parents.length; i++) {
            CommonFilterColumn column = new CommonFilterColumn("create_date", "today");
            openRecordList(parents[i]).initFilterContainer(column);
            assertEquals(defaults[i], column.getDefaultValue(), parents[i]);
        }
    }
}
