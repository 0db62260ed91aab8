/*
 * Writes reserve operation logs to the msmod_reserve_oplog entity and its t_msmod_reserve_oplog
 * table in two ways. Reserve and release records become DynamicObjects saved with
 * SaveServiceHelper. Replacement records and balance-table rows become 17-slot parameter arrays
 * inserted by one batch SQL. Both builders read the operation name and type from the ThreadCache
 * keys ReserveOpName and ReserveOpType, so a caller must set them earlier in the same thread. The
 * trace id and user come from RequestContext. In aggregate mode one record can produce two logs,
 * one against msmod_reserveaggre and one against its balance.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;

public class ReserveOpLogHelper {
  private static final Log log = LogFactory.getLog(ReserveOpLogHelper.class);

  /**
   * Every log in one call shares a single timestamp, user id and trace id, and all logs are saved
   * in one call. isNegate flips the sign of all three quantities, so base_qty 5 is logged as -5.
   */
  public static void createNewLogByRecord(Collection<DynamicObject> records, boolean isNegate) {
    Date date = new Date();
    long userId = RequestContext.get().getCurrUserId();
    String traceId = RequestContext.get().getTraceId();
    // In aggregate mode a record with aggregateid 7 and bal_id 9 yields two logs. A record with
    // both ids at 0 yields none.
    if (ReserveAggregateHelper.isAggregate()) {
      List<DynamicObject> logList = new ArrayList<>(8);
      for (DynamicObject record : records) {
        if (record.getLong("aggregateid") != 0) {
          logList.add(buildLogObjByReserveRecord(isNegate, date, userId, record, true, traceId));
        }
        if (record.getLong("bal_id") != 0) {
          logList.add(buildLogObjByReserveRecord(isNegate, date, userId, record, false, traceId));
        }
      }
      if (logList.size() > 0) {
        SaveServiceHelper.save(logList.toArray(new DynamicObject[logList.size()]));
      }
    } else {
      // Outside aggregate mode the array is sized to the collection and every record gets exactly
      // one balance log, even when bal_id is 0.
      DynamicObject[] logArr = new DynamicObject[records.size()];
      int i = 0;
      for (DynamicObject record : records) {
        logArr[i] = buildLogObjByReserveRecord(isNegate, date, userId, record, false, traceId);
        ++i;
      }
      // The i > 0 check skips the save entirely for an empty collection.
      if (i > 0) SaveServiceHelper.save(logArr);
    }
  }

  /** 从预留记录生成待保存的DynamicObject */
  private static DynamicObject buildLogObjByReserveRecord(
      boolean isNegate,
      Date date,
      long userId,
      DynamicObject record,
      boolean isAgg,
      String traceId) {
    DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_oplog");
    logObj.set("reserveid", record.getLong("id"));
    logObj.set("creater", userId);
    logObj.set("createdate", date);
    logObj.set("traceid", traceId);
    // bill_obj may arrive as a loaded reference or as a plain string. For a reference, its number
    // is stored.
    if (record.get("bill_obj") instanceof DynamicObject) {
      logObj.set("billobj", record.getDynamicObject("bill_obj").getString("number"));
    } else {
      logObj.set("billobj", record.getString("bill_obj"));
    }
    logObj.set("billid", record.getLong("bill_id"));
    logObj.set("billno", record.getString("bill_no"));
    logObj.set("billentryid", record.getLong("billentry_id"));
    logObj.set("billentryseq", record.getLong("billentry_seq"));
    // For the aggregate copy, the log points at the aggregate entity and aggregateid instead of
    // the record's own balance object and bal_id.
    if (isAgg) {
      logObj.set("balobj", "msmod_reserveaggre");
      logObj.set("balid", record.getLong("aggregateid"));
    } else {
      if (record.get("bal_obj") instanceof DynamicObject) {
        logObj.set("balobj", record.getDynamicObject("bal_obj").getString("number"));
      } else {
        logObj.set("balobj", record.getString("bal_obj"));
      }
      logObj.set("balid", record.getLong("bal_id"));
    }
    BigDecimal baseQty = record.getBigDecimal("base_qty");
    if (isNegate) {
      logObj.set("baseqty", baseQty.negate()); // 数量取负记录
      logObj.set("qty", record.getBigDecimal("qty").negate());
      logObj.set("qty2nd", record.getBigDecimal("qty2nd").negate());
    } else {
      logObj.set("baseqty", baseQty);
      logObj.set("qty", record.getBigDecimal("qty"));
      logObj.set("qty2nd", record.getBigDecimal("qty2nd"));
    }
    // Reads the values a caller put in ThreadCache earlier in this thread. Nothing here supplies a
    // default when they are absent.
    logObj.set("op", ThreadCache.get("ReserveOpName"));
    logObj.set("optype", ThreadCache.get("ReserveOpType"));
    return logObj;
  }

  /**
   * Follows the same aggregate and non-aggregate split as createNewLogByRecord, but release
   * records use other field names (balid, billid, entryid, reserve_record) and are always negated.
   * The builder can return null, so results are filtered before saving.
   */
  public static void createNewLogByReleaseRecord(Collection<DynamicObject> records) {
    Date date = new Date();
    long userId = RequestContext.get().getCurrUserId();
    String traceId = RequestContext.get().getTraceId();
    if (ReserveAggregateHelper.isAggregate()) {
      List<DynamicObject> logList = new ArrayList<>(8);
      for (DynamicObject record : records) {
        if (record.getLong("aggregateid") != 0) {
          DynamicObject obj = buildLogObjByReleaseRecord(date, userId, record, true, traceId);
          if (obj != null) {
            logList.add(obj);
          }
        }
        if (record.getLong("balid") != 0) {
          DynamicObject obj = buildLogObjByReleaseRecord(date, userId, record, false, traceId);
          if (obj != null) {
            logList.add(obj);
          }
        }
      }
      if (logList.size() > 0) {
        SaveServiceHelper.save(logList.toArray(new DynamicObject[logList.size()]));
      }
    } else {
      List<DynamicObject> logList = new ArrayList<>(records.size());
      for (DynamicObject record : records) {
        DynamicObject obj = buildLogObjByReleaseRecord(date, userId, record, false, traceId);
        if (obj != null) {
          logList.add(obj);
        }
      }
      if (!logList.isEmpty()) {
        SaveServiceHelper.save(logList.toArray(new DynamicObject[] {}));
      }
    }
  }

  private static DynamicObject buildLogObjByReleaseRecord(
      Date date,
      long userId,
      DynamicObject record,
      boolean isAgg,
      String traceId) {
    BigDecimal baseQty = record.getBigDecimal("base_qty");
    // compareTo treats 0 and 0.00 alike, so any zero-quantity release produces no log and the
    // caller drops the null.
    if (baseQty.compareTo(BigDecimal.ZERO) == 0) return null; // 数量0，不记录释放日志
    DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_oplog");
    // The reserve id comes from the release's link to its reserve record, not from the release's
    // own id.
    logObj.set("reserveid", record.getLong("reserve_record"));
    logObj.set("creater", userId);
    logObj.set("createdate", date);
    logObj.set("traceid", traceId);
    // Unlike the reserve-record builder, a referenced bill_obj contributes its id here, not its
    // number.
    if (record.get("bill_obj") instanceof DynamicObject) {
      logObj.set("billobj", record.getDynamicObject("bill_obj").getString("id"));
    } else {
      logObj.set("billobj", record.getString("bill_obj"));
    }
    logObj.set("billid", record.getLong("billid"));
    logObj.set("billno", record.getString("billno"));
    logObj.set("billentryid", record.getLong("entryid"));
    // Release records carry no entry sequence, so 0 is stored.
    logObj.set("billentryseq", 0L);
    if (isAgg) {
      logObj.set("balobj", "msmod_reserveaggre");
      logObj.set("balid", record.getLong("aggregateid"));
    } else {
      if (record.get("balobj") instanceof DynamicObject) {
        logObj.set("balobj", record.getDynamicObject("balobj").getString("id"));
      } else {
        logObj.set("balobj", record.getString("balobj"));
      }
      logObj.set("balid", record.getLong("balid"));
    }
    // 释放记录的数量取负
    logObj.set("baseqty", baseQty.negate());
    logObj.set("qty", record.getBigDecimal("qty").negate());
    logObj.set("qty2nd", record.getBigDecimal("qty2nd").negate());
    logObj.set("op", ThreadCache.get("ReserveOpName"));
    logObj.set("optype", ThreadCache.get("ReserveOpType"));
    return logObj;
  }

  /** 替换记录：不构造DynamicObject，预先生成id，再批量插入数据库 */
  public static void createNewLogByRePlaceRecord(
      Collection<DynamicObject> records, boolean isNegate) {
    // Ids are reserved for every record up front, but i advances only for kept rows. With 3
    // records where the middle one is zero, logIds[0] and logIds[1] are used and logIds[2] stays
    // unused.
    String traceId = RequestContext.get().getTraceId();
    List<Object[]> paramList = new ArrayList<>(records.size());
    long[] logIds = DB.genLongIds("t_msmod_reserve_oplog", records.size());
    int i = 0;
    for (DynamicObject record : records) {
      BigDecimal baseQty = record.getBigDecimal("baseqty");
      if (baseQty.compareTo(BigDecimal.ZERO) == 0) continue; // 数量0，不记录日志
      Object[] param = buildLogObjByRePlaceRecord(logIds[i], record, isNegate, traceId, baseQty);
      paramList.add(param);
      ++i;
    }
    // false is passed because slot 0 already holds a generated id.
    if (!paramList.isEmpty()) addReserveOpLogByParamList(paramList, false);
  }

  private static Object[] buildLogObjByRePlaceRecord(
      Long id,
      DynamicObject record,
      boolean isNegate,
      String traceId,
      BigDecimal baseQty) {
    // The slot order must match the column list in addReserveOpLogBySql: 0 fid, 1 reserve record
    // id, 2-4 base qty, qty and second qty, 5 creator, 6 create date, 7 bill object, 8 bill id, 9
    // entry id, 10 entry seq, 11 bill no, 12 op, 13 op type, 14 balance id, 15 balance object, 16
    // trace id.
    Object[] param = new Object[17];
    param[0] = id;
    param[1] = record.getLong("recordid");
    if (isNegate) {
      param[2] = baseQty.negate(); // 数量取负记录
      param[3] = record.getBigDecimal("qty").negate();
      param[4] = record.getBigDecimal("qty2nd").negate();
    } else {
      param[2] = baseQty;
      param[3] = record.getBigDecimal("qty");
      param[4] = record.getBigDecimal("qty2nd");
    }
    param[5] = record.getLong("creater");
    param[6] = record.getDate("create_date");
    // Null strings become "" so the insert never binds null into these text columns. The trace id
    // in slot 16 gets no such replacement.
    param[7] = record.getString("billobj") == null ? "" : record.getString("billobj");
    param[8] = record.getLong("billid");
    param[9] = record.getLong("entryid");
    param[10] = record.getLong("billentryseq");
    param[11] = record.getString("billno") == null ? "" : record.getString("billno");
    param[12] = ThreadCache.get("ReserveOpName") == null ? "" : ThreadCache.get("ReserveOpName");
    param[13] = ThreadCache.get("ReserveOpType") == null ? "" : ThreadCache.get("ReserveOpType");
    param[14] = record.getLong("invid");
    param[15] = record.getString("balancename") == null ? "" : record.getString("balancename");
    param[16] = traceId;
    return param;
  }

  /** 用余额表行构造预留操作日志参数，id先以0占位，供addReserveOpLogByParamList批量插入 */
  public static Object[] buildStockInLogParams(
      String entityNumber,
      BalanceTB balanceTB,
      Map<String, String> balColMap,
      long userId,
      Date date,
      boolean hasBillNo,
      Row row) {
    // Row columns are resolved through balColMap, which maps a logical name such as "baseqty" to
    // the balance table's own column. qty and qty2nd fall back to zero when unmapped. The row id
    // fills both the reserve record slot (1) and the balance id slot (14).
    long entryId = row.getLong("entryid");
    BigDecimal baseQty = row.getBigDecimal(balColMap.get("baseqty"));
    Object[] param = new Object[17];
    param[0] = 0L; // 占位0值，id在外部再重新赋值
    param[1] = row.getLong("id");
    param[2] = baseQty;
    param[3] =
        balColMap.get("qty") != null ? row.getBigDecimal(balColMap.get("qty")) : BigDecimal.ZERO;
    param[4] =
        balColMap.get("qty2nd") != null ? row.getBigDecimal(balColMap.get("qty2nd")) : BigDecimal.ZERO;
    param[5] = userId;
    param[6] = date;
    param[7] = entityNumber;
    param[8] = row.getLong("billid");
    param[9] = entryId;
    // Without a bill number the sequence is stored as 0 and the bill number as "".
    param[10] = hasBillNo ? row.getLong("ENTRYSEQ") : 0L;
    param[11] = hasBillNo ? row.getString("BILLNO") : "";
    param[12] = ThreadCache.get("ReserveOpName") == null ? "" : ThreadCache.get("ReserveOpName");
    param[13] = ThreadCache.get("ReserveOpType") == null ? "" : ThreadCache.get("ReserveOpType");
    param[14] = row.getLong("id");
    param[15] = balanceTB.getName();
    param[16] = RequestContext.get().getTraceId();
    return param;
  }

  /**
   * Runs all arrays as one JDBC batch on the scm route and returns the per-row counts from
   * DB.executeBatch. Each array must have exactly 17 values in the column order above.
   */
  static int[] addReserveOpLogBySql(List<Object[]> paramList) {
    DBRoute scm = DBRoute.of("scm");
    String insertSql =
        "INSERT INTO t_msmod_reserve_oplog (fid, freserverecordid, fbaseqty, fqty, fqty2nd, fcreaterid, fcreatedate, fbillobj, fbillid, fbillentryid, fbillentryseq, fbillno,fop, foptype, fbalid, fbal_obj_id, ftraceid) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
    return DB.executeBatch(scm, insertSql, paramList);
  }

  /** 根据参数构造插入日志流水数据 */
  public static int[] addReserveOpLogByParamList(
      List<Object[]> paramList, boolean needBuildId) { // 外部已赋id时无需再生成
    // When true, slot 0 of each array is overwritten in place with a fresh id, replacing
    // placeholders such as the 0 from buildStockInLogParams. The caller's arrays are therefore
    // modified.
    if (needBuildId) {
      long[] logIds = DB.genLongIds("t_msmod_reserve_oplog", paramList.size());
      int i = 0;
      for (Object[] opParams : paramList) {
        opParams[0] = logIds[i];
        ++i;
      }
    }
    return addReserveOpLogBySql(paramList);
  }
}
