/*
 * Runs a partial removal end to end on a fresh data set and prints the results. It first saves
 * several things: a field mapping from the balance table to the reserve supply model, two units
 * with a box-to-pcs conversion, a material, one balance and two reserve records on that balance.
 * It then opens the reserve record list, selects both records and clicks the part-remove item. The
 * form that the click shows is given a release quantity of one box per row and confirmed. The
 * Before and After blocks read the same record and balance ids, so they compare line for line.
 */
package kd.mpscmm.msbd.reserve.example;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormView;
import kd.bos.form.control.Button;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mpscmm.msbd.reserve.form.PartRemoveFormPlugin;
import kd.mpscmm.msbd.reserve.form.ReserveRecordListPlugin;

/**
 * The host's part of a partial removal: the reserve record list starts it, the removal form releases 1 box of each
 * of two reserve records on one balance (1 box = 10 pcs).
 */
public class PartRemoveExample {

    public static void main(String[] args) {
        DB.reset();
        // User 100 is both the current user and the user granted permission below, so the list
        // action runs as a user that holds the grant.
        RequestContext.get().setCurrUserId(100L);
        // An enabled mapping from im_inv_realbalance to msmod_std_inv_field; ColsMapHelper reads
        // such rows to learn which balance fields hold the reserve quantities.
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("sbs_billfieldmapping");
        mapping.set("sourcebill", "im_inv_realbalance");
        mapping.set("targetobj", "msmod_std_inv_field");
        mapping.set("isenable", true);
        // Read in pairs as target model field, then source balance field; for example, entries 6
        // and 7 map reserve_base_qty to lockbaseqty.
        String[] pairs = {"baseqty", "baseqty", "qty", "qty", "qty2nd", "qty2nd", "reserve_base_qty", "lockbaseqty",
            "reserve_qty", "lockqty", "reserve_qty2nd", "lockqty2nd", "materiel", "material"};
        for (int i = 0; i < pairs.length; i += 2) {
            DynamicObject row = mapping.getDynamicObjectCollection("entryentity").addNew();
            row.set("targetobjcolno", pairs[i]);
            row.set("sourcebillcolno", pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        Object pcs = save("bd_measureunits", "number", "pcs");
        Object box = save("bd_measureunits", "number", "box");
        Object material = save("bd_material", "number", "M-01", "baseunit", pcs);
        // One box of M-01 converts to numerator / denominator = 10 / 1 pcs; ConvRateContext finds
        // this row for either direction.
        save("bd_measureunitconv", "material", material, "srcunit", box, "desunit", pcs, "numerator",
            BigDecimal.TEN, "denominator", BigDecimal.ONE);
        // The locks of 30 pcs and 3 box equal the sum of the two records saved below, so the
        // balance starts in step with them.
        Object balance = save("im_inv_realbalance", "material", material, "baseqty", new BigDecimal("100"), "qty",
            BigDecimal.TEN, "lockbaseqty", new BigDecimal("30"), "lockqty", new BigDecimal("3"));
        Object[] ids = new Object[2];
        // i = 0 gives RB-1 with 20 pcs / 2 box, and i = 1 gives RB-2 with 10 pcs / 1 box; both are
        // on the same balance and material.
        for (int i = 0; i < 2; i++) {
            ids[i] = save("msmod_reserve_record", "bill_obj", "msmod_reservebill", "bill_no", "RB-" + (i + 1),
                "bal_obj", "im_inv_realbalance", "bal_id", balance, "s_materiel", material, "s_baseunit", pcs,
                "s_unit", box, "base_qty", new BigDecimal(20 - 10 * i), "qty", new BigDecimal(2 - i));
        }
        print("Before", ids, balance);

        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setBillFormId("msmod_reserve_record");
        ListView list = new ListView(listParameter, new ReserveRecordListPlugin());
        // Grants the current user a permission item on the reserve record entity before the list
        // action runs.
        PermissionServiceHelper.grant(100L, "msmod_reserve_record", "16D1ZB+L7WH0");
        // The two setValue calls below write rows 0 and 1, so the form is expected to hold one row
        // per selected record.
        list.select(ids);
        list.clickItem("partremove");
        // The first form shown by the click is wrapped with the removal plugin so that its model
        // and controls can be driven directly.
        FormView form = new FormView(list.getShownForms().get(0), new PartRemoveFormPlugin());
        // Release quantities are in box; at 10 pcs per box, one box is half of RB-1 and all of
        // RB-2.
        form.getModel().setValue("releaseqty", BigDecimal.ONE, 0);
        form.getModel().setValue("releaseqty", BigDecimal.ONE, 1);
        form.<Button>getControl("btnok").click();

        print("After", ids, balance);
        System.out.println("Removal form: " + form.getNotifications() + ", closed " + form.isClosed());
        System.out.println("Record list: " + list.getNotifications());
        // Op log rows are filtered by the balance id, so only logs for this balance print.
        for (DynamicObject log : QueryServiceHelper.query("msmod_reserve_oplog", "reserveid,baseqty,qty,op",
            new QFilter[] {new QFilter("balid", "=", balance)})) {
            System.out.println("Op log: record " + log.get("reserveid") + ", " + log.get("op") + " "
                + num(log.get("baseqty")) + " pcs, " + num(log.get("qty")) + " box");
        }
    }

    /**
     * fieldValues must alternate field name and value, and an odd count fails on the last name.
     * The method returns the saved object's primary key, which later saves use as a reference
     * value.
     */
    private static Object save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object.getPkValue();
    }

    private static void print(String when, Object[] ids, Object balance) {
        for (Object id : ids) {
            DynamicObject record = QueryServiceHelper.queryOne("msmod_reserve_record", "bill_no,base_qty,qty",
                new QFilter[] {new QFilter("id", "=", id)});
            // A record that no longer exists prints as deleted, which is how a fully released
            // record shows.
            System.out.println(when + ": record " + id + (record == null ? " deleted" : " (" + record.get("bill_no")
                + ") " + num(record.get("base_qty")) + " pcs, " + num(record.get("qty")) + " box"));
        }
        // The balance is read fresh on each call, so the After line shows the locks as they stand
        // after the release.
        DynamicObject bal = QueryServiceHelper.queryOne("im_inv_realbalance", "lockbaseqty,lockqty",
            new QFilter[] {new QFilter("id", "=", balance)});
        System.out.println(when + ": balance locks " + num(bal.get("lockbaseqty")) + " pcs, " + num(bal.get("lockqty"))
            + " box");
    }

    /**
     * stripTrailingZeros turns 10.0000000000 into 10, and toPlainString keeps that from printing
     * as 1E+1; qty must be a BigDecimal.
     */
    private static String num(Object qty) {
        return ((BigDecimal) qty).stripTrailingZeros().toPlainString();
    }
}
