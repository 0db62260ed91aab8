/*
 * Matches demand bills to reserve schemes and groups the bills by the scheme they match.
 * getAllSchemeByBillType loads the candidate schemes for one bill type, and getScheme returns the
 * first candidate whose applicable-organization check and filter formula both pass for a bill.
 * getScheme builds the organization long-number map with getOrgLotNumMap before any checkApplyorg
 * call, because sub-organization matching reads only that map. The two getSortRequestBillList
 * overloads put bills into buckets by matched scheme id and then order each bucket by that
 * scheme's sort entries. Unmatched bills either abort the whole batch or are reported in a message
 * list.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;
import kd.mpscmm.msbd.reserve.common.util.ListSortUtils;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;

/**
 * <p>
 * 预留方案按单据获取辅助类<br/>
 * （1）每张单据最多匹配一个预留方案（按遍历顺序返回第一个匹配的方案）；<br/>
 * （2）匹配过程使用预留方案单据类型、启用状态、自动预留、聚合配置、单据适用组织、过滤条件等环节；<br/>
 *</p>
 */
public class SchemeHelper {

    /**
     * 根据需求单据寻找可用的预留方案<br/>
     * 基于单据类型、启用、自动预留、单据适用组织（含下级组织）、过滤条件，
     * 挑选出针对此需求单据的第一个可用预留方案；
     * @param bill 需求单据
     * @return 针对此需求单据的可用预留方案，没有则返回null
     */
    public static DynamicObject getUsableSchemeForReqBill(DynamicObject bill) {
        // 获取全部已启用的单据关联的预留方案
        MainEntityType billType = (MainEntityType) bill.getDataEntityType();
        // The entity name of the bill's own type is compared with each scheme's require_bill
        // field, so only schemes declared for this bill type become candidates.
        String billName = billType.getName();
        Map<Object, DynamicObject> schemeMap = getAllSchemeByBillType(billName);

        return getScheme(schemeMap, bill);
    }

    /**
     * 获取某需求单据类型下所有已启用、自动预留的预留方案
     * @param billName 需求单据类型标识
     * @return key为预留方案主键，value为预留方案
     */
    public static Map<Object, DynamicObject> getAllSchemeByBillType(String billName) {
        // Candidates must name this bill type, have status "A" and have autoreserve set; the
        // aggregation settings below narrow them further.
        QFilter fs = new QFilter("require_bill", "=", billName);
        fs = fs.and(new QFilter("status", "=", "A"));
        fs = fs.and(new QFilter("autoreserve", "=", Boolean.TRUE));
        // 按聚合预留配置过滤聚合方案
        Map<String, Object> aggCfg = ReserveAggregateHelper.getAggregateConfig();
        // Aggregation on and compatibleDetail off keeps only aggregate schemes. Aggregation on and
        // compatibleDetail on adds no aggregate filter, so both kinds stay. Aggregation off keeps
        // schemes whose aggregate flag is not true. Both flags are unboxed directly, so a missing
        // key throws NullPointerException.
        if ((Boolean) aggCfg.get("isAggregate")) {
            if (!(Boolean) aggCfg.get("compatibleDetail")) {
                fs = fs.and(new QFilter("aggregate", "=", Boolean.TRUE));
            }
        } else {
            fs = fs.and(new QFilter("aggregate", "!=", Boolean.TRUE));
        }
        // The returned map is keyed by scheme primary key, and every caller iterates its values as
        // the candidate list.
        return BusinessDataServiceHelper.loadFromCache("msmod_reserve_scheme", fs.toArray());
    }

    /**
     * 获取每张需求单据对应的预留方案
     * @param billName 需求单据类型标识
     * @param requestBillArray 需求单据集合
     * @return key为需求单据id，value为匹配的预留方案（可能为null）
     */
    public static Map<Long, DynamicObject> getBillSchemeMap(String billName, DynamicObject[] requestBillArray) {
        Map<Object, DynamicObject> schemeMap = getAllSchemeByBillType(billName);
        // Bills with the same id share one key, so the last bill's match overwrites the earlier
        // one.
        Map<Long, DynamicObject> schemeBillMap = new HashMap<>(requestBillArray.length);
        for (DynamicObject requestBill : requestBillArray) {
            // The schemes are loaded once for the whole array, and each bill is matched
            // independently against the same candidates.
            schemeBillMap.put(requestBill.getLong("id"), getScheme(schemeMap, requestBill));
        }
        return schemeBillMap;
    }

    public static void groupRequestBillByScheme(String billName, DynamicObject[] requestBillArray) {
        getAllSchemeByBillType(billName);
    }

    /**
     * 根据需求单据寻找可用的预留方案
     * @param schemeMap:需求单据所属类型的所有可用的预留方案
     * @param requestBill:需求单据dy
     * @return 针对此需求单据的可用预留方案，没有则返回null
     */
    public static DynamicObject getScheme(Map<Object, DynamicObject> schemeMap, DynamicObject requestBill) {

        // 取需求单据的主组织，单据没有主组织时不校验适用组织
        MainEntityType billType = (MainEntityType) requestBill.getDataEntityType();

        // getMainOrg gives the name of the main-organization field. When it is null, org stays
        // null and the organization check below is skipped for every scheme.
        String mainOrg = billType.getMainOrg();
        DynamicObject org = null;
        if (mainOrg != null) {
            org = requestBill.getDynamicObject(mainOrg);
        }
        // 一次性查询预留方案适用组织的长编码，供后续组织匹配使用
        Map<Long, String> orgLongNumMap = getOrgLotNumMap(org, schemeMap.values());
        // 获取预留方案
        for (DynamicObject scheme : schemeMap.values()) {
            // 组织符合，并且过滤条件表达式运算结果为true，则返回该预留方案
            if (org != null && !checkApplyorg(scheme, (Long) org.getPkValue(), orgLongNumMap)) {
                // A scheme whose applicable organizations exclude the bill's organization is
                // skipped before its filter formula is evaluated.
                continue;
            }
            String schemeFilterStr = scheme.getString("reservefilter_tag");
            // The formula text stored in reservefilter_tag is evaluated against the bill. The
            // first scheme that yields true is returned, and later schemes are not examined.
            if (FilterParser.execExcelFormula(schemeFilterStr, requestBill)) {
                return scheme;
            }
        }
        // Reached when no candidate passed both checks, including when the scheme map is empty.
        return null;
    }

    /**
     * 批量获取所有预留方案的所涉及的单据适用组织，以及组织的长编码
     * 
     * @param org 此需求单据所属组织
     * @param values 本次需获取的预留方案，为某一种需求单据的全部预留方案
     * @return 包含下级的适用组织及需求单据组织的长编码，key为组织id
     */
    public static Map<Long, String> getOrgLotNumMap(DynamicObject org, Collection<DynamicObject> values) {
        Map<Long, String> orgLongNumMap = new HashMap<>(16);
        // Without a bill organization no long numbers are needed, because getScheme then skips the
        // organization check entirely.
        if (org == null) {
            return orgLongNumMap;
        }

        Set<Long> orgIds = new HashSet<>(16);
        // 批量方案中，找出包含下级的组织，以便批量定位这些组织的编码
        for (DynamicObject scheme : values) {
            // Only entries marked to include sub-organizations need long numbers;
            // exact-organization entries are compared by id in checkApplyorg.
            DynamicObjectCollection orgentrys = scheme.getDynamicObjectCollection("orgentry");
            if (orgentrys.isEmpty()) {
                continue;
            }
            for (DynamicObject orgentry : orgentrys) {
                boolean isInclude = orgentry.getBoolean("isincludesuborg");
                if (isInclude) {
                    // 添加到集合中，后续进行 orgId 关联编码查询
                    DynamicObject entryOrg = orgentry.getDynamicObject("orgid");
                    if (entryOrg == null || entryOrg.getPkValue() == null) {
                        // 组织为空时不参与后续查询
                        continue;
                    }
                    // Collected in a set, so an organization used by several schemes is queried
                    // once.
                    orgIds.add((Long) entryOrg.getPkValue());
                }
            }
        }

        // No include-sub-organization entries means checkApplyorg never reads the map, so the
        // database query is skipped.
        if (orgIds.isEmpty()) {
            return orgLongNumMap;
        }
        // The bill's own organization is added so its long number comes back in the same query and
        // can be compared as the sub side.
        orgIds.add((Long) org.getPkValue());
        // 批量查询这些组织在默认视图下的长编码
        QFilter qFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
        qFilter = qFilter.and(new QFilter("org", "in", orgIds));
        // Only structure rows with view number "15" that belong to the default view and are not
        // frozen are read. A frozen organization gets no long number, so it fails sub-organization
        // matching.
        qFilter = qFilter.and(new QFilter("view.number", "=", "15"));
        qFilter = qFilter.and(new QFilter("view.isdefault", "=", "1"));
        // The DataSet is closed by try-with-resources. If several rows share an org id, put keeps
        // the last one read.
        try (DataSet orgData = QueryServiceHelper.queryDataSet("SchemeHelper:getOrgLotNumMap()", "bos_org_structure",
            "org,longnumber", qFilter.toArray(), null)) {
            while (orgData.hasNext()) {
                Row row = orgData.next();
                orgLongNumMap.put(row.getLong("org"), row.getString("longnumber"));
            }
        }
        return orgLongNumMap;
    }

    /**
     * 判断单据的组织id是否在此预留方案的单据适用组织范围内
     * @param scheme 预留方案dy
     * @param orgId 需求单据所属组织的主键
     * @param orgLongNumMap 组织id与长编码的对应关系
     * @return 返回是否此需求单据在其预留方案的单据适用组织范围内，方案未设置适用组织时返回true
     */
    public static boolean checkApplyorg(DynamicObject scheme, Long orgId, Map<Long, String> orgLongNumMap) {
        boolean isMatch = false;
        DynamicObjectCollection orgentrys = scheme.getDynamicObjectCollection("orgentry");
        // A scheme with no applicable-organization entries places no restriction, so every
        // organization matches.
        if (orgentrys.isEmpty()) {
            return true;
        }
        for (DynamicObject orgentry : orgentrys) {
            // 用的单据适用组织字段
            Long entryOrgId = orgentry.getLong("orgid.id");
            // The entry organization id is read through the orgid.id path; an exact id match ends
            // the search at once.
            isMatch = orgId.equals(entryOrgId);
            if (isMatch) {
                break;
            }
            // 包含下级组织时，按长编码判断需求单据组织是否为其下级
            boolean isInclude = orgentry.getBoolean("isincludesuborg");
            if (isInclude) {
                // 需求单据组织的长编码
                String subOrgLongNum = orgLongNumMap.get(orgId);
                // 适用组织的长编码
                String supOrgLongNum = orgLongNumMap.get(entryOrgId);
                if (!StringUtils.isEmpty(subOrgLongNum) && !StringUtils.isEmpty(supOrgLongNum)) {
                    // The '!' separator prevents false prefixes. Example: applicable "01!02" and
                    // bill "01!02!05" give "01!02!05".startsWith("01!02!"), which is true. Bill
                    // "01!020" does not match. When either long number is missing, isMatch keeps
                    // its false value.
                    isMatch = subOrgLongNum.startsWith(supOrgLongNum + '!');
                }
            }
            if (isMatch) {
                break;
            }
        }
        // False means no entry matched the bill's organization either exactly or as a descendant.
        return isMatch;
    }

    /**
     * 对分录按照某整数字段升序排序，返回排序后的副本
     *
     * @param collection 分录dyc
     * @param field 按何种字段进行排序
     * @return 排序后的dyc
     */
    public static DynamicObjectCollection sortCollectionByField(DynamicObjectCollection collection, final String field) {
        // Sorting a clone leaves the caller's collection in its original order.
        final DynamicObjectCollection clonedCollection = (DynamicObjectCollection) collection.clone();
        clonedCollection.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject entry1, DynamicObject entry2) {
                // A negative result puts entry1 first, so entries come out in ascending order of
                // the integer field.
                return entry1.getInt(field) - entry2.getInt(field);
            }
        });
        return clonedCollection;
    }

    /**
     * 取预留方案第一条策略分录中的策略所用的第一条预留规则
     * 
     * @param scheme：预留方案
     * @return 第一条预留规则，没有则返回null
     */
    public static DynamicObject getFirstRule(DynamicObject scheme) {
        // Only the first strategy entry is consulted; a scheme without strategy entries yields
        // null.
        DynamicObjectCollection strategyColl = scheme.getDynamicObjectCollection("strategy_entry");
        if (strategyColl != null && strategyColl.size() > 0) {
            // 取第一条策略分录的预留策略
            DynamicObject strategy = strategyColl.get(0).getDynamicObject("strategy");
            // The strategy referenced by the entry is reloaded from cache by its type name, which
            // gives the full strategy including its rule_entry collection.
            strategy = BusinessDataServiceHelper.loadSingleFromCache(strategy.getPkValue(),
                strategy.getDynamicObjectType().getName());
            DynamicObjectCollection ruleColl = strategy.getDynamicObjectCollection("rule_entry");
            if (ruleColl != null && ruleColl.size() > 0) {
                // The first rule entry's reserve_inv_rule reference is reloaded as a full
                // msmod_reserve_inv_rule object.
                DynamicObject value = ruleColl.get(0).getDynamicObject("reserve_inv_rule");
                return BusinessDataServiceHelper.loadSingleFromCache(value.getPkValue(),
                    "msmod_reserve_inv_rule");
            }
        }
        return null;
    }

    /**
     * 按预留方案对需求单据分组并排序，有单据找不到预留方案时抛出KDBizException
     *
     * @param requestBillArray 需求单据集合
     * @param schemeMap 需求单据所属类型的所有可用的预留方案
     * @return Map:key为预留方案ID，value是按照预留方案分组的dy集合
     */
    static Map<Long, List<DynamicObject>> getSortRequestBillList(DynamicObject[] requestBillArray,
        Map<Object, DynamicObject> schemeMap) {
        // 根据预留方案对需求单据dy进行分组
        Map<Long, List<DynamicObject>> schemeBillListMap = new HashMap<>(8);
        // Bills are processed in array order, and each bill's position within its bucket follows
        // that order until sorting.
        for (DynamicObject requestBill : requestBillArray) {
            DynamicObject usableScheme = getScheme(schemeMap, requestBill);
            if (usableScheme == null) {
                // The first unmatched bill aborts the whole batch, so no partial grouping is
                // returned. The bill's primary key is passed into the formatted message.
                throw new KDBizException(ResUtil.formatMsg(ResManager.loadKDString("未找到合适预留方案，请先增加预留方案。",
                    "ReserveContext_0", "mpscmm-mscommon-reserve", new Object[0]), "ReserveContext_0",
                    requestBill.getPkValue()));
            }
            // The bucket key is boxed to Long. The lookup in schemeMap below finds the scheme only
            // when that map's keys are Long primary keys.
            long schemeId = usableScheme.getLong("id");
            List<DynamicObject> billList = schemeBillListMap.get(schemeId);
            if (billList == null) {
                billList = new ArrayList<>(8);
                schemeBillListMap.put(schemeId, billList);
            }
            billList.add(requestBill);
        }
        // 对每个预留方案下的需求单据按照需求单据的排序字段进行排序
        for (Map.Entry<Long, List<DynamicObject>> entry : schemeBillListMap.entrySet()) {
            long schemeId = entry.getKey();
            List<DynamicObject> billList = entry.getValue();
            DynamicObject usableScheme = schemeMap.get(schemeId);

            // 按预留方案排序分录的字段和方向排序
            DynamicObjectCollection sortRuleCol = usableScheme.getDynamicObjectCollection("sort_entry");
            // A scheme with no sort entries leaves its bucket in input order.
            if (sortRuleCol != null && sortRuleCol.size() > 0) {
                String[] sortNameArr = new String[sortRuleCol.size()];
                boolean[] ascArr = new boolean[sortRuleCol.size()];
                for (int i = 0; i < sortRuleCol.size(); i++) {
                    DynamicObject sortRule = sortRuleCol.get(i);
                    sortNameArr[i] = sortRule.getString("sort_field_no");
                    // Only the exact value "asc" marks ascending; any other sort_way value gives
                    // false.
                    ascArr[i] = "asc".equals(sortRule.getString("sort_way"));
                }
                // The field names and directions are passed as parallel arrays in sort-entry
                // order.
                ListSortUtils.sort(billList, sortNameArr, ascArr);
            }
        }
        return schemeBillListMap;
    }

    /**
     * 按预留方案对需求单据分组并排序，找不到预留方案的单据将提示信息加入showMsgList
     *
     * @param requestBillArray 需求单据集合
     * @param schemeMap 需求单据所属类型的所有可用的预留方案
     * @param billNoKey 单据编号字段标识
     * @param showMsgList 不合规的单据原因列表
     * @return Map:key为预留方案ID，value是按照预留方案分组的dy集合
     */
    static Map<Long, List<DynamicObject>> getSortRequestBillList(DynamicObject[] requestBillArray,
        Map<Object, DynamicObject> schemeMap, String billNoKey, List<String> showMsgList) {
        // 根据预留方案对需求单据dy进行分组
        Map<Long, List<DynamicObject>> schemeBillListMap = new HashMap<>(8);
        for (DynamicObject requestBill : requestBillArray) {
            DynamicObject usableScheme = getScheme(schemeMap, requestBill);
            // An unmatched bill is left out of every bucket and only produces a message, so the
            // other bills are still grouped.
            if (usableScheme == null) {
                // 有单据编号字段时取单据编号，否则取id 展示
                String billNo;
                // When no bill-number field key is given, the primary key text is shown instead,
                // and an empty string when the key is null.
                if (StringUtils.isNotEmpty(billNoKey)) {
                    billNo = requestBill.getString(billNoKey);
                } else {
                    Object pkValue = requestBill.getPkValue();
                    billNo = pkValue == null ? "" : pkValue.toString();
                }
                // The {0} placeholder in the localized message is filled with billNo, and the
                // message is appended to the caller's list.
                showMsgList.add(ResManager.loadKDString("单据{0}：未找到合适预留方案，请先增加预留方案。",
                    "SchemeHelper_0", "mpscmm-mscommon-reserve", new Object[] {billNo}));
            } else {
                long schemeId = usableScheme.getLong("id");
                List<DynamicObject> billList = schemeBillListMap.get(schemeId);
                if (billList == null) {
                    billList = new ArrayList<>(8);
                    schemeBillListMap.put(schemeId, billList);
                }
                billList.add(requestBill);
            }
        }
        // 对每个预留方案下的需求单据按照需求单据的排序字段进行排序
        for (Map.Entry<Long, List<DynamicObject>> entry : schemeBillListMap.entrySet()) {
            long schemeId = entry.getKey();
            List<DynamicObject> billList = entry.getValue();
            DynamicObject usableScheme = schemeMap.get(schemeId);

            // 按预留方案排序分录的字段和方向排序
            DynamicObjectCollection sortRuleCol = usableScheme.getDynamicObjectCollection("sort_entry");
            // This is the same per-scheme ordering as in the throwing overload. Only buckets that
            // received at least one bill are sorted.
            if (sortRuleCol != null && sortRuleCol.size() > 0) {
                String[] sortNameArr = new String[sortRuleCol.size()];
                boolean[] ascArr = new boolean[sortRuleCol.size()];
                for (int i = 0; i < sortRuleCol.size(); i++) {
                    DynamicObject sortRule = sortRuleCol.get(i);
                    sortNameArr[i] = sortRule.getString("sort_field_no");
                    ascArr[i] = "asc".equals(sortRule.getString("sort_way"));
                }
                ListSortUtils.sort(billList, sortNameArr, ascArr);
            }
        }
        // The returned map contains only schemes that matched at least one bill; unmatched bills
        // appear only in showMsgList.
        return schemeBillListMap;
    }
}
