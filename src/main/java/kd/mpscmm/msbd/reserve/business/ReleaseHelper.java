/*
 * Removes and releases stock reservations through three paths that share one shape. Each path
 * checks the requested amounts, deletes or reduces the reservation records, gives reserved
 * quantity back to the balance, writes an operation log and then creates release (business detail)
 * records. Full removal takes a list of reservation records. Bill-driven release starts from
 * source-bill ids and filters those bills through the reserve-service settings, the replace
 * settings and the release rules before matching records. Partial removal subtracts per-record
 * amounts with a batch SQL update. Before the log or release calls, some paths put
 * "ReserveOpName"/"ReserveOpType" into ThreadCache.
 */
package kd.mpscmm.msbd.reserve.business;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.helper.ReserveOpLogHelper;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;
import kd.mpscmm.msbd.reserve.business.record.RecordReleaseModle;
import kd.mpscmm.msbd.reserve.business.record.ReleaseRecordHelper;
import kd.mpscmm.msbd.reserve.business.record.ReserveRecordHelper;
import kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds only static helpers; the private constructor prevents instances.
 */
public class ReleaseHelper {

    private static final Log logger = LogFactory.getLog(ReleaseHelper.class);

    private ReleaseHelper() {
    }

    /**
     * 预留解除，开放的接口。
     * @param reserveRecordList 要解除的预留记录。
     */
    @SdkDeprecated
    public static void removeReserveByReserveRecord(final List<DynamicObject> reserveRecordList) {
        // Null or empty input returns before any query, so the get(0) call below always has an
        // element.
        if (null == reserveRecordList || reserveRecordList.isEmpty()) {
            return;
        }

        // 判断是否超额度解除预留
        checkOverRemove(reserveRecordList);

        // 删除预留记录
        ReserveRecordHelper.removeReserveRecord(reserveRecordList);

        // 非预测的预留记录需要归还预留量
        List<DynamicObject> balReserveRecords = new ArrayList<>();
        // Predict records never hold reserved balance, so only non-predict records are candidates
        // for the balance return.
        for (DynamicObject record : reserveRecordList) {
            if (!record.getBoolean("ispredict")) {
                balReserveRecords.add(record);
            }
        }

        List<String> idList = new ArrayList<>(reserveRecordList.size());
        // The entity name comes from the first record, and the op-record lookup below uses it for
        // the whole list.
        String recordEntityName = reserveRecordList.get(0).getDataEntityType().getName();

        if (!balReserveRecords.isEmpty()) {
            for (DynamicObject reserveRecord : balReserveRecords) {
                idList.add(reserveRecord.getString("id"));
            }

            // Ids returned here are dropped from the balance return only; those records are still
            // deleted, logged and turned into release records. For example, with non-predict ids
            // A, B and C where B is returned, balance is given back for A and C.
            Set<String> hasOpIds = ReserveService.getRemoveOpRecordDataId(recordEntityName, idList);
            balReserveRecords.removeIf(p -> {
                String id = p.getString("id");
                return hasOpIds.contains(id);
            });
        }

        // 记录解除日志
        ReserveOpLogHelper.createNewLogByRecord(reserveRecordList, true);

        // 归还预留量
        BalanceHelper.removeReservedBalance(balReserveRecords);

        // 生成业务明细数据
        ReleaseRecordHelper.createByReserveRecord(reserveRecordList, false);

        // 删除预留解除操作记录
        ReserveService.deleteRemoveOpRecordByReserveRecord(reserveRecordList);
    }

    /**
     * 预留解除，归还预留量时使用 removeReservedBalanceNotSup。
     **/
    public static void rmReserveByRecordNotSup(final List<DynamicObject> reserveRecordList) {
        // Same flow as removeReserveByReserveRecord, but the balance is returned with
        // removeReservedBalanceNotSup and ThreadCache is tagged first. Null or empty input is a
        // no-op.
        if (null == reserveRecordList || reserveRecordList.isEmpty()) {
            return;
        }

        // 判断是否超额度解除预留
        checkOverRemove(reserveRecordList);

        // 删除预留记录
        ReserveRecordHelper.removeReserveRecord(reserveRecordList);

        // 非预测的预留记录需要归还预留量
        List<DynamicObject> balReserveRecords = new ArrayList<>();
        for (DynamicObject record : reserveRecordList) {
            if (!record.getBoolean("ispredict")) {
                balReserveRecords.add(record);
            }
        }

        List<String> idList = new ArrayList<>(reserveRecordList.size());
        String recordEntityName = reserveRecordList.get(0).getDataEntityType().getName();

        if (!balReserveRecords.isEmpty()) {
            for (DynamicObject reserveRecord : balReserveRecords) {
                idList.add(reserveRecord.getString("id"));
            }

            Set<String> hasOpIds = ReserveService.getRemoveOpRecordDataId(recordEntityName, idList);
            balReserveRecords.removeIf(p -> {
                String id = p.getString("id");
                return hasOpIds.contains(id);
            });
        }

        // Both ThreadCache keys are set before the log and balance calls that follow;
        // removeReserveByReserveRecord sets neither.
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType", "delete");

        // 记录解除日志
        ReserveOpLogHelper.createNewLogByRecord(reserveRecordList, true);

        // 归还预留量
        BalanceHelper.removeReservedBalanceNotSup(balReserveRecords);

        // 生成业务明细数据
        ReleaseRecordHelper.createByReserveRecord(reserveRecordList, false);

        // 删除预留解除操作记录
        ReserveService.deleteRemoveOpRecordByReserveRecord(reserveRecordList);
    }

    /**
     * Runs before any record is deleted, so the comparison sees the stored quantities. Any single
     * over-removal throws and aborts the whole list before anything is written.
     */
    private static void checkOverRemove(final List<DynamicObject> reserveRecordList) {
        // 判断是否超额度解除预留
        Object[] ids = new Object[reserveRecordList.size()];
        for (int i = 0; i < reserveRecordList.size(); i++) {
            ids[i] = reserveRecordList.get(i).getPkValue();
        }
        // Stored quantities are loaded by primary key from msmod_reserve_record through the cache,
        // with just the three quantity fields selected.
        QFilter filter = new QFilter("id", "in", ids);
        String selectProperties = "base_qty, qty, qty2nd";
        Map<Object, DynamicObject> values =
            BusinessDataServiceHelper.loadFromCache("msmod_reserve_record", selectProperties, filter.toArray());
        reserveRecordList.forEach(recordForRemove ->
        {
            // A record with no stored row is skipped and cannot cause an over-removal error.
            DynamicObject recordInDB = values.get(recordForRemove.getPkValue());
            // 比较当前预留解除数量不能大于已预留数量
            if (recordInDB != null && isOverRemove(recordInDB, recordForRemove)) {
                throw new KDBizException(
                    ResManager.loadKDString("不能超额度解除预留，否则会产生负数。", "ReleaseHelper_0", "mpscmm-mscommon-reserve"));
            }
        });
    }

    /**
     * @param newRecord 解除记录
     */
    private static boolean isOverRemove(DynamicObject recordInDB, DynamicObject newRecord) {
        // 1.比较当前预留解除数量不能大于已预留数量
        int baseQtyCmp = recordInDB.getBigDecimal("base_qty").compareTo(newRecord.getBigDecimal("base_qty"));
        // compareTo < 0 means the stored amount is smaller than the requested one. With stored
        // base_qty 10 and requested 12 the result is -1, so this returns true. Equal amounts pass,
        // and the three fields are checked in order until the first failure.
        if (baseQtyCmp < 0) {
            return true;
        }
        int qtyCmp = recordInDB.getBigDecimal("qty").compareTo(newRecord.getBigDecimal("qty"));
        if (qtyCmp < 0) {
            return true;
        }
        // 2.比较当前辅单位预留数量不能大于已预留数量
        int qty2ndCmp = recordInDB.getBigDecimal("qty2nd").compareTo(newRecord.getBigDecimal("qty2nd"));
        // The secondary-unit quantity gets the same test: stored qty2nd 3 against requested 3.5
        // returns true.
        return qty2ndCmp < 0;
    }

    /**
     * 根据被预留源单单据标识和单据ID列表，查找可释放的预留记录并进行预留释放处理。
     * @param billName 被预留源单单据标识
     * @param ids 被预留源单单据ID列表（JSON数组）
     * @param releaseType 释放类型
     * @param releaseReserved 预留服务配置的过滤类型
     * @param opName 单据操作
     * @param canRepeatable 是否可重复释放
     * @param entryIds 分录ID列表（JSON数组）
     * @return 预留释放操作结果。
     */
    public static OperationResult reserveReleaseByBill(final String billName, final String ids,
        final String releaseType, final String releaseReserved, final String opName, final boolean canRepeatable,
        final String entryIds) {
        // Paths that never touch this result return it as it was constructed.
        final OperationResult result = new OperationResult();
        // Only an empty string is rejected here, and that happens before any transaction is
        // opened.
        if (ids.length() < 1) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("预留释放操作失败：没有选择单据。", "ReserveService_3",
                "mpscmm-mscommon-reserve"));
            return result;
        }

        // The release runs in its own new transaction. An exception marks it for rollback and
        // becomes a failed result instead of propagating. The early returns below close it without
        // rollback, except the one for a missing release mapping.
        TXHandle tx = TX.requiresNew("MpsReserveService-release");
        try {
            // ids is a JSON array of longs: "[101,102]" becomes {101L, 102L}. A parse error lands
            // in the catch and turns into a failed result.
            final Long[] idArr = JSON.parseObject(ids, Long[].class);
            List<Object> realEntryIds = null;
            if (entryIds != null) {
                // A null entryIds means no entry restriction. Arrays.asList gives a fixed-size
                // list that is only read afterwards.
                realEntryIds = Arrays.asList(JSON.parseObject(entryIds, Long[].class));
            }

            // Matches the existing release records of these bills whose deletestatus is not "1".
            QFilter releaseFilter = new QFilter("billid", "in", idArr).and("deletestatus", "!=", "1");
            // With repeatable release, existing release records are deleted first, narrowed to the
            // given entries when there are any. Without it, one existing record stops everything.
            // For ids [1,2] with a record only on bill 1, bill 2 is not released either.
            if (canRepeatable) {
                // 可重复释放时，先删除已有的释放记录
                if (realEntryIds != null) {
                    releaseFilter = releaseFilter.and("entryid", "in", realEntryIds);
                }
                DeleteServiceHelper.delete("msmod_release_record", releaseFilter.toArray());
            } else {
                if (QueryServiceHelper.exists("msmod_release_record", releaseFilter.toArray())) {
                    return result;
                }
            }
            // 根据预留服务配置获取可释放的单据
            final List<DynamicObject> realReleaseBillList =
                getValidateReleaseBillList(billName, releaseReserved, opName, idArr, canRepeatable);
            // No bill passed the configuration filters, so there is nothing to match.
            if (realReleaseBillList.size() == 0) {
                return result;
            }
            // 判断是否设置了预留释放映射字段配置
            final boolean checkResult = checkReleaseCfg(billName, result);
            if (!checkResult) {
                // checkReleaseCfg has already set the failure message on result. The release
                // records deleted above are kept.
                tx.markRollback();
                return result;
            }

            final List<DynamicObject> matchReleaseRecord = new ArrayList<>(8);
            logger.info("reserveReleaseByBill===开始查询预留释放规则");
            // Only enabled rules whose release_bill equals this bill identifier are loaded, and
            // they come through the cache.
            final QFilter fs = new QFilter("release_bill", "=", billName);
            fs.and("enable", "=", "1");
            final Map<Object, DynamicObject> releaseRuleMap =
                BusinessDataServiceHelper.loadFromCache("msmod_release_rule", fs.toArray());
            // With no rule, every remaining bill id goes into one match call with a null rule. The
            // model then receives neither a rule nor a rule dataset.
            if (releaseRuleMap == null || releaseRuleMap.size() == 0) {
                // 没有预留释放规则，则按被预留源单单据ID列表进行处理
                final List<Object> realIdList = new ArrayList<>(realReleaseBillList.size());
                for (final DynamicObject releaseBill : realReleaseBillList) {
                    realIdList.add(releaseBill.getPkValue());
                }
                matchReleaseRecord.addAll(matchReleaseRecord(billName, releaseType, realEntryIds, null, realIdList));
            } else {
                // Each bill is assigned to at most one rule, the first whose filter matches. A
                // bill that matches no rule is not released at all.
                final Map<Object, List<Object>> ruleBillListMap =
                    getValidateReleaseIdListMap(realReleaseBillList, releaseRuleMap);
                for (Map.Entry<Object, List<Object>> entry : ruleBillListMap.entrySet()) {
                    final Object ruleId = entry.getKey();
                    matchReleaseRecord.addAll(matchReleaseRecord(billName, releaseType, realEntryIds,
                        releaseRuleMap.get(ruleId), entry.getValue()));
                }
            }
            // The release type is tagged in ThreadCache just before the quantities are released.
            if (matchReleaseRecord.size() != 0) {
                ThreadCache.put("ReserveOpType", "release");
                ReserveRecordHandler.reserveReleaseQty(matchReleaseRecord);
            } else {
                logger.info("reserveReleaseByBill===没有匹配到可释放的预留记录");
            }
        } catch (final Exception e) {
            // Rollback also undoes the release-record deletion done above. The message places the
            // exception text between the two localized strings.
            tx.markRollback();
            result.setSuccess(false);
            result.setMessage(getMsgReleaseServiceFailOp() + e.getMessage() + getMsgGetCheckRuleConfig());
            logger.error(e);
        } finally {
            // Closing after markRollback rolls the work back; every other path reaches close
            // without it.
            if (tx != null) {
                tx.close();
            }
        }
        return result;
    }

    /**
     *
     * @param primaryEntityNumber 单据标识
     * @param releaseType 释放类型，trans 为转换释放
     * @param entryIdList 单据分录
     * @param releaseRule 规则
     * @param realIdList 过滤之后的单据id
     * @return 匹配到的预留记录
     */
    private static List<DynamicObject> matchReleaseRecord(final String primaryEntityNumber, final String releaseType,
        List<Object> entryIdList, final DynamicObject releaseRule, final List<Object> realIdList) {
        List<DynamicObject> matchReleaseRecord;
        // The rule dataset holds the release types and priorities of the rule's entry rows. It is
        // queried only when a rule is given and is otherwise passed on as null.
        DataSet releaseRuleDataSet = null;
        if (releaseRule != null) {
            final Object pkValue = releaseRule.getPkValue();
            final QFilter qFilter = new QFilter("id", "=", pkValue);
            releaseRuleDataSet = QueryServiceHelper.queryDataSet(ReserveService.class.getName(),
                "msmod_release_rule",
                "entryentity.releasetype as releasetype,entryentity.priority as priority", qFilter.toArray(), null);
        }
        // The model is scoped to the bill identifier, the filtered bill ids, the optional rule and
        // the optional entry ids.
        final RecordReleaseModle releaseModel =
            RecordReleaseModle.getInstance(primaryEntityNumber, realIdList, releaseRule, entryIdList);
        // Only the exact value "trans" selects transfer matching; every other value, null
        // included, uses normal matching.
        if ("trans".equals(releaseType)) {
            matchReleaseRecord = releaseModel.matchTransReleaseRecord(releaseRuleDataSet);
        } else {
            matchReleaseRecord = releaseModel.matchReleaseRecord(releaseRuleDataSet);
        }
        return matchReleaseRecord;
    }

    /**
     * 获取要预留配置过滤的动态实体的可生效的预留单据。
     * @param billName 单据名称
     * @param releaseReserved 过滤条件
     * @param operation 预留操作
     * @param idArr 单据ID数组
     * @param canRepeatable 是否可重复释放
     * @return 通过过滤的可生效的预留单据。
     */
    private static List<DynamicObject> getValidateReleaseBillList(final String billName, final String releaseReserved,
        final String operation, final Long[] idArr, boolean canRepeatable) {

        // Builds a comma-separated list of header fields and skips entry collections. Properties
        // id, billno and entryentity give "id,billno", so entry rows are not loaded.
        final MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billName);
        final StringBuilder selFieldSb = new StringBuilder();
        final DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (final IDataEntityProperty po : properties) {
            if (!(po instanceof EntryProp)) {
                if (selFieldSb.length() > 0) {
                    selFieldSb.append(",");
                }
                selFieldSb.append(po.getName());
            }
        }

        final QFilter qFilter = new QFilter("id", "in", idArr);
        final DynamicObject[] releaseBillArray =
            BusinessDataServiceHelper.load(billName, selFieldSb.toString(), qFilter.toArray());
        DynamicObject[] validateReleaseBillArray;
        // Repeatable release or a null operation skips the reserve-service filter and keeps every
        // loaded bill.
        if (canRepeatable || operation == null) {
            validateReleaseBillArray = releaseBillArray;
        } else {
            validateReleaseBillArray = ReserveServiceCfgFilterHelper.canReserveBillIdDynamic(releaseReserved, billName,
                releaseBillArray, operation);
        }
        // 没有可释放预留的单据数据
        if (validateReleaseBillArray != null && validateReleaseBillArray.length == 0) {
            return new ArrayList<>(0);
        }
        // 去除符合预留替换配置的单据
        final List<DynamicObject> realReleaseBillList = new ArrayList<>(8);
        // Bills accepted by the "ReserveReplace" configuration are taken out of the release set.
        final DynamicObject[] validateTransBillArray = ReserveServiceCfgFilterHelper
            .canReserveBillIdDynamic("ReserveReplace", billName, validateReleaseBillArray, operation);
        if (validateReleaseBillArray == null) {
            return new ArrayList<>(0);
        }
        // Bills are matched by id in a nested loop. Release ids [1,2,3] against replace ids [2]
        // leave [1,3].
        if (validateTransBillArray.length > 0) {
            for (DynamicObject release : validateReleaseBillArray) {
                boolean isFind = false;
                for (DynamicObject trans : validateTransBillArray) {
                    if (release.getLong("id") == trans.getLong("id")) {
                        isFind = true;
                        break;
                    }
                }
                if (!isFind) {
                    realReleaseBillList.add(release);
                }
            }
        } else {
            // With no replace matches, every filtered bill is kept in its original order.
            for (DynamicObject release : validateReleaseBillArray) {
                realReleaseBillList.add(release);
            }
        }
        return realReleaseBillList;
    }

    /**
     * 根据过滤器过滤，并获取到可释放预留记录的被预留源单ID列表。
     */
    public static List<Object> getValidateReleaseIdList(final List<DynamicObject> reserveBill,
        final DynamicObject releaseRule) {
        final List<Object> realIdList = new ArrayList<>(reserveBill.size());
        // Without a rule, every bill's primary key is returned unfiltered.
        if (releaseRule == null) {
            for (final DynamicObject releaseBill : reserveBill) {
                realIdList.add(releaseBill.getPkValue());
            }
        } else {
            final StringBuilder errSb = new StringBuilder();
            // The rule's filter_value_tag formula is evaluated against each bill.
            final String ruleFilterStr = releaseRule.getString("filter_value_tag");
            for (final DynamicObject releaseBill : reserveBill) {
                try {
                    final boolean isOk = FilterParser.execExcelFormula(ruleFilterStr, releaseBill);
                    if (isOk) {
                        realIdList.add(releaseBill.getPkValue());
                    }
                } catch (final Exception e) {
                    // A bill whose formula throws is still kept, and the error text is collected
                    // for one info log.
                    realIdList.add(releaseBill.getPkValue());
                    errSb.append(e.getMessage()).append(",");
                }
            }
            if (errSb.length() > 0) {
                logger.info(errSb.toString());
            }
        }
        return realIdList;
    }

    /**
     * 根据释放规则的过滤器过滤，按规则分组获取可释放预留记录的被预留源单ID列表。
     */
    public static Map<Object, List<Object>> getValidateReleaseIdListMap(final List<DynamicObject> reserveBill,
        final Map<Object, DynamicObject> releaseRuleMap) {
        final Map<Object, List<Object>> ruleBillListMap = new HashMap<>(8);
        final StringBuilder errSb = new StringBuilder();
        // Rules are tried in the map's iteration order for each bill. The break lets the first
        // matching rule claim the bill, so no bill appears under two rules.
        for (final DynamicObject releaseBill : reserveBill) {
            for (final Map.Entry<Object, DynamicObject> entry : releaseRuleMap.entrySet()) {
                final Object ruleId = entry.getKey();
                final DynamicObject ruleObj = entry.getValue();
                final String ruleFilterStr = ruleObj.getString("filter_value_tag");
                // isMatch starts as true, so a formula that throws counts as a match. If rule A
                // throws for bill 5, bill 5 goes under A and later rules are not tried.
                boolean isMatch = true;
                try {
                    isMatch = FilterParser.execExcelFormula(ruleFilterStr, releaseBill);
                } catch (final Exception e) {
                    errSb.append(e.getMessage()).append(",");
                }
                if (isMatch) {
                    List<Object> realIdList = ruleBillListMap.get(ruleId);
                    if (realIdList == null) {
                        realIdList = new ArrayList<>(8);
                        ruleBillListMap.put(ruleId, realIdList);
                    }
                    realIdList.add(releaseBill.getPkValue());
                    break;
                }
            }
        }
        // Formula errors are logged together at info level and never fail the release.
        if (errSb.length() > 0) {
            logger.info(errSb.toString());
        }
        return ruleBillListMap;
    }

    /**
     * The release column map of the bill must map every required field. When one is missing, the
     * failure message is set on result and false is returned.
     */
    private static boolean checkReleaseCfg(final String primaryEntityNumber, final OperationResult result) {
        final ColsMap releaseBillColMap = ColsMapHelper.findReleaseBillColMap(primaryEntityNumber);
        final Map<String, String> balColMap = releaseBillColMap.getBalColMap();
        // At present the single required field is entryentity.baseqty; the loop handles any
        // number.
        final List<String> mustSetFieldList = Collections.singletonList("entryentity.baseqty");
        final StringBuilder sb = new StringBuilder();
        for (final String field : mustSetFieldList) {
            if ((balColMap.get(field)) == null) {
                sb.append(field).append(',');
            }
        }
        if (sb.length() > 0) {
            // Drops the trailing comma, so "entryentity.baseqty," becomes "entryentity.baseqty" in
            // the message.
            sb.deleteCharAt(sb.length() - 1);
            result.setSuccess(false);
            result.setMessage(String.format(ResManager.loadKDString("预留释放映射配置必须包含以下字段：%1$s。", "ReserveService_7",
                "mpscmm-mscommon-reserve"), sb));
            return false;
        }
        return true;
    }

    /**
     * Used as the leading part of the failure message built in reserveReleaseByBill.
     */
    private static String getMsgReleaseServiceFailOp() {
        return ResManager.loadKDString("预留释放操作失败。", "MpsReserveService_0", "mpscmm-mscommon-reserve");
    }

    /**
     * Used as the trailing part of that same failure message.
     */
    private static String getMsgGetCheckRuleConfig() {
        return ResManager.loadKDString("请检查预留映射配置（预留释放模型）或预留释放规则。", "MpsReserveService_2",
            "mpscmm-mscommon-reserve");
    }

    /**
     * 部分解除预留。<br/>
     * <p>
     * 1、更新预留记录解除后的量<br/>
     * 2、如果解除量等于预留量，说明全部解除，要删除预留记录<br/>
     * 3、非预测、非弱预留的记录归还预留量<br/>
     * 4、记录预留解除日志并生成预留解除记录<br/>
     */
    @SdkDeprecated
    public static void partRemoveReserveByReserveRecord(Map<Long, Map<String, Object>> reserveRecordMap) {
        // Null or empty input is logged as an error and returns without throwing.
        if (null == reserveRecordMap || reserveRecordMap.isEmpty()) {
            logger.error("部分解除未传递数据。");
            return;
        }
        // Loads the stored quantities and every field that buildPartRemoveRecord copies.
        String selectFields =
            "id,aggregateid,bal_obj,bal_id,bal_entryid,bill_obj,bill_id,bill_no,billentry_id,billentry_seq,qty,base_qty,qty2nd," + "reserve_scheme,isweak,ispredict";
        DynamicObjectCollection reserveRecordDy = QueryServiceHelper.query("msmod_reserve_record", selectFields,
            new QFilter[] {new QFilter("id", "in", reserveRecordMap.keySet())});
        if (null == reserveRecordDy || reserveRecordDy.isEmpty()) {
            logger.error("部分解除未找到预留记录。");
            return;
        }
        Set<Long> allRemoveReserveRecordIds = new HashSet<>(reserveRecordDy.size());
        List<DynamicObject> noBalReserveRecordList = new ArrayList<>(reserveRecordDy.size());
        List<DynamicObject> balReserveRecordList = new ArrayList<>(reserveRecordDy.size());
        Map<Long, Object[]> reserveParamsMap = new HashMap<>(reserveRecordDy.size());

        // reserveRecordMap is keyed by record id, and each value holds "qty", "baseQty", "qty2nd"
        // and a zero-based "index".
        for (DynamicObject reserveRecord : reserveRecordDy) {
            long recordId = reserveRecord.getLong("id");
            Map<String, Object> releaseMap = reserveRecordMap.get(recordId);
            BigDecimal releaseQty = (BigDecimal)releaseMap.get("qty");
            BigDecimal releaseBaseQty = (BigDecimal)releaseMap.get("baseQty");
            BigDecimal releaseQty2nd = (BigDecimal)releaseMap.get("qty2nd");
            int index = (int)releaseMap.get("index");
            BigDecimal recordQty = reserveRecord.getBigDecimal("qty");
            BigDecimal recordBaseQty = reserveRecord.getBigDecimal("base_qty");
            BigDecimal recordQty2nd = reserveRecord.getBigDecimal("qty2nd");
            // newRecord is a detached object carrying the same id. It stands for the released
            // part, not for the remainder.
            DynamicObject newRecord = buildPartRemoveRecord(reserveRecord, recordId);
            // 解除记录的数量为本次解除的数量
            newRecord.set("base_qty", releaseBaseQty);
            newRecord.set("qty2nd", releaseQty2nd);
            newRecord.set("qty", releaseQty);
            // Releasing more than the stored qty or base quantity throws. index + 1 turns the caller's zero-based
            // index into a row number for the message.
            if (releaseQty.compareTo(recordQty) > 0 || releaseBaseQty.compareTo(recordBaseQty) > 0) {
                throw new KDBizException(
                    ResManager.loadKDString("第{0}行，预留解除基本数量不能大于预留基本数量。", "ReleaseHelper_1", "mpscmm-mscommon-reserve", index + 1));
            }
            // An equal base quantity means a full release. qty and qty2nd take the stored values
            // so the update zeroes every unit, and the record is queued for deletion. Stored base
            // 10 and qty 5 with a release of base 10 and qty 4.99 sends qty 5.
            if (releaseBaseQty.compareTo(recordBaseQty) == 0) {
                newRecord.set("qty", recordQty);
                newRecord.set("qty2nd", recordQty2nd);
                allRemoveReserveRecordIds.add(recordId);
            }
            // 预测或弱预留的记录不需要归还预留量
            if (reserveRecord.getBoolean("ispredict") || reserveRecord.getBoolean("isweak")) {
                noBalReserveRecordList.add(newRecord);
            } else {
                balReserveRecordList.add(newRecord);
            }
            // The update parameters use newRecord's amounts, which include the full-release
            // adjustment above.
            buildLockQtyParamForUnAudit(reserveParamsMap, newRecord.getBigDecimal("base_qty"),
                newRecord.getBigDecimal("qty"), newRecord.getBigDecimal("qty2nd"), recordId);
        }
        // The transaction opens only after every row has passed validation, so the exception above
        // is thrown before anything is written.
        TXHandle tx = TX.requiresNew("partRemoveReserveRecord");
        try {
            // 批量更新预留记录
            if (!reserveParamsMap.isEmpty()) {
                final String reserveSql =
                    "update t_msmod_reserverecord set  f_base_qty = f_base_qty - ? ,f_qty = f_qty - ? ,"
                        + "f_qty2nd = f_qty2nd - ? where fid = ?";
                DBRoute scm = new DBRoute("scm");
                ReserveReplaceHelper.executeBatchRecordSql(reserveParamsMap, reserveSql, scm);
            }
            // 调用删除服务
            if (!allRemoveReserveRecordIds.isEmpty()) {
                QFilter filter = new QFilter("id", "in", allRemoveReserveRecordIds);
                int count = DeleteServiceHelper.delete("msmod_reserve_record", filter.toArray(),
                    allRemoveReserveRecordIds.size());
                logger.info("需要全部解除预留的记录id：{}，解除成功个数：{}", allRemoveReserveRecordIds, count);
            }
            if (!balReserveRecordList.isEmpty()) {
                // 归还预留量
                BalanceHelper.removeReservedBalanceNotSup(balReserveRecordList);
            }
            // Both lists are combined so that logging and the release records cover every record,
            // each carrying the released amounts.
            noBalReserveRecordList.addAll(balReserveRecordList);
            ThreadCache.put("ReserveOpName", "remove");
            ThreadCache.put("ReserveOpType", "remove");
            // 记录解除日志
            ReserveOpLogHelper.createNewLogByRecord(noBalReserveRecordList, true);
            // 生成业务明细数据
            ReleaseRecordHelper.createByReserveRecord(noBalReserveRecordList, false);
        } catch (Exception e) {
            // Unlike reserveReleaseByBill, an error here rolls back and is rethrown to the caller.
            logger.error("部分解除预留记录异常", e);
            tx.markRollback();
            throw e;
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Copies the identifying, balance and bill fields onto a new msmod_reserve_record object with
     * the same id. The caller sets the quantities.
     */
    private static DynamicObject buildPartRemoveRecord(DynamicObject oldRecord, long recordId) {
        DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
        newRecord.set("id", recordId);
        newRecord.set("isweak", oldRecord.get("isweak"));
        newRecord.set("ispredict", oldRecord.get("ispredict"));
        newRecord.set("bal_id", oldRecord.get("bal_id"));
        newRecord.set("bal_obj", oldRecord.get("bal_obj"));
        newRecord.set("bal_entryid", oldRecord.get("bal_entryid"));
        newRecord.set("bill_obj", oldRecord.get("bill_obj"));
        newRecord.set("bill_id", oldRecord.getLong("bill_id"));
        newRecord.set("bill_no", oldRecord.getString("bill_no"));
        newRecord.set("billentry_id", oldRecord.getLong("billentry_id"));
        newRecord.set("billentry_seq", oldRecord.getLong("billentry_seq"));
        newRecord.set("reserve_scheme", oldRecord.getLong("reserve_scheme"));
        newRecord.set("aggregateid", oldRecord.getLong("aggregateid"));
        return newRecord;
    }

    /**
     * The array order matches the SQL placeholders: base, qty, qty2nd, id. When an id appears
     * again the amounts are added together. Base 3 and then base 2 for id 7 give param[0] = 5.
     */
    private static void buildLockQtyParamForUnAudit(Map<Long, Object[]> paramsMap, BigDecimal baseQty, BigDecimal qty,
        BigDecimal qty2nd, Long id) {
        // [baseQty, qty, qty2nd, id]
        Object[] param = paramsMap.get(id);

        if (param == null) {
            param = new Object[] {baseQty, qty, qty2nd, id};
            paramsMap.put(id, param);
        } else {
            param[0] = baseQty.add((BigDecimal)param[0]);
            param[1] = qty.add((BigDecimal)param[1]);
            param[2] = qty2nd.add((BigDecimal)param[2]);
        }
    }

}
