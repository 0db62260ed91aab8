/*
 * Subtracts released quantities from stored reserve records and then deletes the records that end
 * up empty. The two steps must run in this order.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 预留记录（msmod_reserve_record）的维护。
 */
public class ReserveRecordHelper {

    /**
     * 删除预留记录：从库里的预留记录扣减传入的基本数量、数量和辅助数量，扣减后三个数量都为 0 的记录删除。
     * 不处理余额、日志和释放记录，在调用方的事务中执行。
     * @param records 预留记录，数量为本次解除的数量
     */
    public static void removeReserveRecord(List<DynamicObject> records) {
        List<Object[]> params = new ArrayList<>(records.size());
        List<Object> ids = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            // [baseQty, qty, qty2nd, id], the order of the placeholders below.
            params.add(new Object[] {record.getBigDecimal("base_qty"), record.getBigDecimal("qty"),
                record.getBigDecimal("qty2nd"), record.getLong("id")});
            ids.add(record.getLong("id"));
        }
        // Each parameter row subtracts from the current stored values. A partial release therefore
        // keeps the record with smaller quantities, and an id that appears twice in the input is
        // subtracted twice.
        String sql = "update t_msmod_reserverecord set f_base_qty = f_base_qty - ?, f_qty = f_qty - ?, "
            + "f_qty2nd = f_qty2nd - ? where fid = ?";
        DB.executeBatch(new DBRoute("scm"), sql, params);

        // 全部解除的预留记录删除
        QFilter filter = new QFilter("id", "in", ids);
        // This runs after the update, so it sees the new values. A record is deleted only when all
        // three quantities reach zero, for example base 10 minus 10, qty 5 minus 5 and qty2nd 0
        // minus 0.
        filter.and("base_qty", "=", BigDecimal.ZERO);
        filter.and("qty", "=", BigDecimal.ZERO);
        filter.and("qty2nd", "=", BigDecimal.ZERO);
        DeleteServiceHelper.delete("msmod_reserve_record", filter.toArray());
    }
}
