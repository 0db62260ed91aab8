/*
 * Keeps the bos_opbizruleset row for one service group and bill type in step with the enabled
 * reserve service configs. It collects the union of operation keys over those configs. If the
 * union is empty, it deletes the ruleset; otherwise it loads or creates the ruleset and rewrites
 * its entries to exactly that union.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 预留服务配置（msmod_reserve_service_cfg）相关的操作业务规则维护。
 */
public class ReserveServiceCfgHelper {

    /**
     * 按预留服务配置更新单据的操作业务规则（bos_opbizruleset）：规则集的分录为【业务服务号码，单据标识】下
     * 启用的配置的操作标识（去重），没有时删除该规则集。
     * @param cfgIds 本次保存的预留服务配置id
     * @param serviceNumber 预留服务分组编码
     * @param billEntityNumber 单据标识
     * @param opKeys 单据操作标识
     */
    public static void updateOpBizInfo(List<Long> cfgIds, String serviceNumber, String billEntityNumber,
        Set<String> opKeys) {
        // Only enabled configs of this group and bill count; an id in cfgIds that fails this
        // filter adds nothing.
        QFilter cfgFilter = new QFilter("enable", QCP.equals, "1").and("group.number", QCP.equals, serviceNumber)
            .and("billobject.number", QCP.equals, billEntityNumber);
        Set<String> opValSet = new HashSet<>(8);
        for (DynamicObject cfg : QueryServiceHelper.query("msmod_reserve_service_cfg", "id,billoperation",
            cfgFilter.toArray())) {
            // 本次保存的配置按传入的操作标识计
            if (cfgIds.contains(cfg.getLong("id"))) {
                opValSet.addAll(opKeys);
                continue;
            }
            for (String op : cfg.getString("billoperation").split(",")) {
                if (StringUtils.isNotEmpty(op)) {
                    opValSet.add(op);
                }
            }
        }
        QFilter filter = new QFilter("opbizrule", QCP.equals, serviceNumber).and("objecttype", QCP.equals,
            billEntityNumber);
        if (opValSet.isEmpty()) {
            DeleteServiceHelper.delete("bos_opbizruleset", filter.toArray());
            return;
        }
        DynamicObject opBiz = BusinessDataServiceHelper.loadSingle("bos_opbizruleset", filter.toArray());
        if (opBiz == null) {
            opBiz = BusinessDataServiceHelper.newDynamicObject("bos_opbizruleset");
            // A new ruleset is created enabled and keyed by the service number and bill type,
            // matching the filter used to load it.
            opBiz.set("enabled", "1");
            opBiz.set("opbizrule", serviceNumber);
            opBiz.set("objecttype", billEntityNumber);
        }
        DynamicObjectCollection entryEntity = opBiz.getDynamicObjectCollection("entryentity");
        // Clearing first drops keys that are no longer configured; the entries then follow HashSet
        // order, which is not fixed.
        entryEntity.clear();
        for (String opVal : opValSet) {
            entryEntity.addNew().set("operationkey", opVal);
        }
        SaveServiceHelper.save(new DynamicObject[]{opBiz});
    }
}
