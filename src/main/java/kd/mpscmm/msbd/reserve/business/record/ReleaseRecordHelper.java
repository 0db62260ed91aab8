/*
 * Writes release records that log how much reserved quantity was freed from which bill entry and
 * balance row. It makes one record per reserve record passed in, copying that record's bill,
 * entry, balance and aggregate keys and its three quantities, and saves them all in one call.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 预留释放记录（msmod_release_record）：记录每次解除或释放了哪张单据分录的多少预留量。
 */
public class ReleaseRecordHelper {

    /**
     * 按预留记录生成释放记录，每条预留记录一条，在调用方的事务中保存。
     * @param reserveRecords 预留记录，数量为本次解除或释放的数量（正数）
     * @param needLog 调用方均传 false：日志由调用方自己记录
     */
    public static void createByReserveRecord(List<DynamicObject> reserveRecords, boolean needLog) {
        // One timestamp is taken before the loop, so every record written by a call gets the same
        // create_date.
        Date now = new Date();
        DynamicObject[] releaseRecords = new DynamicObject[reserveRecords.size()];
        int i = 0;
        for (DynamicObject reserveRecord : reserveRecords) {
            DynamicObject releaseRecord = BusinessDataServiceHelper.newDynamicObject("msmod_release_record");
            releaseRecord.set("reserve_record", reserveRecord.getLong("id"));
            // getString gives the entity number whether the ref is loaded or a raw value.
            releaseRecord.set("bill_obj", reserveRecord.getString("bill_obj"));
            releaseRecord.set("billid", reserveRecord.getLong("bill_id"));
            releaseRecord.set("billno", reserveRecord.getString("bill_no"));
            releaseRecord.set("entryid", reserveRecord.getLong("billentry_id"));
            releaseRecord.set("balobj", reserveRecord.getString("bal_obj"));
            releaseRecord.set("balid", reserveRecord.getLong("bal_id"));
            releaseRecord.set("aggregateid", reserveRecord.getLong("aggregateid"));
            // The quantities are copied unchanged from the input; nothing here checks that they
            // are positive or reads the stored reserve amounts.
            releaseRecord.set("base_qty", reserveRecord.getBigDecimal("base_qty"));
            releaseRecord.set("qty", reserveRecord.getBigDecimal("qty"));
            releaseRecord.set("qty2nd", reserveRecord.getBigDecimal("qty2nd"));
            releaseRecord.set("create_date", now);
            releaseRecord.set("deletestatus", false);
            releaseRecords[i] = releaseRecord;
            ++i;
        }
        // A single save after the loop writes the whole batch. The array is sized to the list and
        // filled through i, so no slot is left null.
        SaveServiceHelper.save(releaseRecords);
    }
}
