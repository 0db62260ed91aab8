/*
 * Tests the list plugin on the real-time inventory balance list. The "showreserve" button is tried
 * with one selected balance, with no selection and with several. One balance opens its reserve
 * operation logs, filtered to that balance's id, in a main new tab. Any other selection gives one
 * tip each time and opens nothing.
 */
package kd.mpscmm.msbd.reserve.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.mpscmm.msbd.reserve.ReserveTestBase;

class InvListPluginTest extends ReserveTestBase {

    private static ListView openBalanceList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("im_inv_realbalance");
        return new ListView(parameter, new InvListPlugin());
    }

    @Test
    void oneSelectedBalanceOpensItsReserveLogs() {
        // Two logs on different balances (5 and 6). Only the one saved for balance 5 may appear in
        // the opened list.
        Object log = save("msmod_reserve_oplog", "balid", 5L, "op", "reserve").getPkValue();
        save("msmod_reserve_oplog", "balid", 6L, "op", "reserve");
        ListView list = openBalanceList();
        list.select(5L);
        list.clickItem("showreserve");

        assertEquals(1, list.getShownForms().size());
        ListShowParameter shown = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("msmod_reserve_oplog", shown.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // Loading rows through the shown parameter applies its filter. One row, matching log,
        // shows that the filter holds only the selected balance id.
        DynamicObject[] logs = new ListView(shown).loadRows();
        assertEquals(1, logs.length);
        assertEquals(log, logs[0].getPkValue());
    }

    @Test
    void noneOrSeveralSelectedRowsGiveATip() {
        ListView list = openBalanceList();
        list.clickItem("showreserve");
        list.select(5L, 6L);
        list.clickItem("showreserve");

        // Both clicks give the same "must select one record" tip: the first with nothing selected,
        // the second with two rows.
        assertEquals(List.of("tip: 必须选择一条记录。", "tip: 必须选择一条记录。"), list.getNotifications());
        assertTrue(list.getShownForms().isEmpty());
    }
}
