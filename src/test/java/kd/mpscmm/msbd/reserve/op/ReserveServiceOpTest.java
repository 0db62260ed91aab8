/*
 * Tests the save, enable and disable operations of reserve service configs. Each config names a
 * service group, a bill and comma-separated operation keys. Saving validates the config and
 * rebuilds the rule set for its group and bill from every enabled config of that pair. That rule
 * set holds one entry per distinct, non-empty key, keeps a stored enabled value and is deleted
 * when no key is left. Enable and disable rebuild the rule set of each pair they touch. Enabling a
 * transfer type "5" config needs an enabled supply mapping for its bill. One refused config fails
 * the whole operation.
 */
package kd.mpscmm.msbd.reserve.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestBase;

/** Saves, enables and disables reserve service configurations as the host runs those operations. */
class ReserveServiceOpTest extends ReserveTestBase {

    private static final String CFG = "msmod_reserve_service_cfg";
    private static final String BILL = "msmod_reservebill";
    private static final String BAL = "im_inv_realbalance";
    /**
     * The error message expected when a type "5" config is enabled without an enabled
     * balance-to-supply mapping.
     */
    private static final String NO_MAPPING = "请到“预留映射配置”，配置即时库存余额与预留供应模型的映射。";

    private static Object group(String number) {
        return save("msmod_reserve_service_group", "number", number, "name", number).getPkValue();
    }

    private static DynamicObject cfg(Object group, String bill, String ops, boolean enable, String transferType) {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject(CFG);
        cfg.set("group", group);
        cfg.set("billobject", bill);
        cfg.set("billoperation", ops);
        cfg.set("enable", enable);
        cfg.set("transfertype", transferType);
        return cfg;
    }

    private static OperationResult saveOp(DynamicObject... cfgs) {
        // The configs passed are saved by the operation; afterwards their primary keys serve
        // statusOp and enabled.
        return OperationServiceHelper.executeOperate("save", new ReserveServiceSaveOp(), cfgs);
    }

    /** Runs enable or disable on the stored configs, loaded as the host loads them. */
    private static OperationResult statusOp(String op, DynamicObject... cfgs) {
        Object[] ids = new Object[cfgs.length];
        for (int i = 0; i < cfgs.length; i++) {
            ids[i] = cfgs[i].getPkValue();
        }
        // Reloads the configs from storage, so the operation sees their stored enable flag and not
        // the in-memory one.
        return OperationServiceHelper.executeOperate(op, new ReserveServiceStatusOp(),
            BusinessDataServiceHelper.load(CFG, null, new QFilter("id", "in", ids).toArray()));
    }

    private static DynamicObjectCollection ruleRows(String service, String bill) {
        return QueryServiceHelper.query("bos_opbizruleset", "enabled,entryentity.operationkey",
            new QFilter("opbizrule", "=", service).and("objecttype", "=", bill).toArray());
    }

    /** The rule set's operation keys, sorted; empty when there is no rule set. */
    private static String ruleKeys(String service, String bill) {
        // A TreeSet sorts and removes duplicates, so the result can be compared as a fixed string
        // such as "audit,save,submit".
        Set<String> keys = new TreeSet<>();
        for (DynamicObject row : ruleRows(service, bill)) {
            keys.add(row.getString("entryentity.operationkey"));
        }
        return String.join(",", keys);
    }

    private static boolean enabled(DynamicObject cfg) {
        // Reads the stored flag, because a refused operation may leave the in-memory object
        // different from storage.
        return queryOne(CFG, "enable", cfg.getPkValue()).getBoolean("enable");
    }

    @Test
    void saveBuildsTheRuleSetFromTheEnabledConfigsOfThePair() {
        Object svc = group("SVC");
        // "save,,submit,save" gives "save,submit": the empty key is dropped and the repeated save
        // appears once.
        assertTrue(saveOp(cfg(svc, BILL, "save,,submit,save", true, "1")).isSuccess());
        assertEquals("save,submit", ruleKeys("SVC", BILL));
        assertTrue(ruleRows("SVC", BILL).get(0).getBoolean("enabled"));

        saveOp(cfg(svc, BILL, "audit,submit", true, "1"));
        saveOp(cfg(svc, BILL, "unaudit", false, "1"));
        saveOp(cfg(svc, BAL, "delete", true, "1"));
        // The disabled "unaudit" config adds nothing. The BAL config builds its own rule set for
        // the same group.
        assertEquals("audit,save,submit", ruleKeys("SVC", BILL));
        assertEquals("delete", ruleKeys("SVC", BAL));

        // One operation saving several configs updates the rule set of each.
        assertTrue(saveOp(cfg(svc, BILL, "close", true, "1"), cfg(svc, BAL, "audit", true, "1")).isSuccess());
        assertEquals("audit,close,save,submit", ruleKeys("SVC", BILL));
        assertEquals("audit,delete", ruleKeys("SVC", BAL));
    }

    @Test
    void saveRefusesAConfigWithoutGroupBillOrOperationKey() {
        OperationResult result = saveOp(cfg(null, null, ",,", true, "1"));
        assertFalse(result.isSuccess());
        // All three missing values are reported at once, joined by newlines. An operation string
        // of only commas counts as no operation key.
        assertEquals("请选择预留服务分组。\n请选择单据。\n请选择单据操作。", result.getMessage());
        result = saveOp(cfg(group("SVC"), BILL, null, true, "1"));
        assertEquals("请选择单据操作。", result.getMessage());
        assertTrue(QueryServiceHelper.query(CFG, "id", null).isEmpty());
        // No config was stored, so no rule set exists and the key string is empty.
        assertEquals("", ruleKeys("SVC", BILL));
    }

    @Test
    void savingRebuildsAnExistingRuleSetKeepingItsEnabledValueAndDeletesItWhenNoKeyIsLeft() {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bos_opbizruleset");
        rule.set("opbizrule", "SVC");
        rule.set("objecttype", BILL);
        rule.set("enabled", false);
        rule.getDynamicObjectCollection("entryentity").addNew().set("operationkey", "old");
        // A rule set of another service on the same bill must survive the rebuilds of "SVC".
        save("bos_opbizruleset", "opbizrule", "OTHER", "objecttype", BILL, "enabled", true);
        SaveServiceHelper.save(new DynamicObject[] {rule});

        DynamicObject cfg = cfg(group("SVC"), BILL, "save", true, "1");
        saveOp(cfg);
        assertEquals("save", ruleKeys("SVC", BILL));
        // The stored rule set was disabled. Rebuilding replaces its "old" key with "save" but
        // keeps enabled false.
        assertFalse(ruleRows("SVC", BILL).get(0).getBoolean("enabled"));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(cfg.getPkValue(), CFG, null);
        stored.set("enable", false);
        assertTrue(saveOp(stored).isSuccess());
        // With the only config disabled no key is left, so the SVC rule set is deleted while OTHER
        // stays.
        assertTrue(ruleRows("SVC", BILL).isEmpty());
        assertEquals(1, ruleRows("OTHER", BILL).size());
    }

    @Test
    void anEnabledReserveTransferConfigNeedsTheSupplyMappingOfItsBill() {
        Object replace = group("ReserveReplace");
        // Transfer type "5", enabled, with no mapping saved yet: the save is refused and nothing
        // is stored.
        OperationResult result = saveOp(cfg(replace, BAL, "audit", true, "5"));
        assertFalse(result.isSuccess());
        assertEquals(NO_MAPPING, result.getMessage());
        assertTrue(QueryServiceHelper.query(CFG, "id", null).isEmpty());

        // Saves the balance mapping, after which the same config saves and builds its rule set.
        saveBalanceMapping();
        assertTrue(saveOp(cfg(replace, BAL, "audit", true, "5")).isSuccess());
        assertEquals("audit", ruleKeys("ReserveReplace", BAL));
    }

    @Test
    void theMappingIsCheckedOnEnableOnlyForTransferType5AndOnlyAnEnabledMappingCounts() {
        Object replace = group("ReserveReplace");
        DynamicObject off = cfg(replace, BAL, "audit", false, "5");
        // Saving disabled skips the mapping check, and so does an enabled config of type "1".
        assertTrue(saveOp(off).isSuccess());
        assertTrue(saveOp(cfg(replace, BAL, "submit", true, "1")).isSuccess());
        // Neither mapping counts: the first targets the release bill, and the second is disabled
        // just below.
        saveMapping(BAL, "msmod_std_release_bill", "baseqty", "baseqty");
        DynamicObject mapping = saveMapping(BAL, "msmod_std_inv_field", "baseqty", "baseqty");
        mapping.set("isenable", false);
        SaveServiceHelper.save(new DynamicObject[] {mapping});

        // Enabling the type "5" config is refused with the mapping message, and the stored flag
        // stays false.
        assertEquals(NO_MAPPING, statusOp("enable", off).getMessage());
        assertFalse(enabled(off));

        DynamicObject on = save(CFG, "group", replace, "billobject", BAL, "billoperation", "save", "enable", true,
            "transfertype", "5");
        // Disabling needs no mapping, even for type "5". This config is stored directly, without
        // the save operation.
        assertTrue(statusOp("disable", on).isSuccess());
        assertFalse(enabled(on));
    }

    @Test
    void enableAndDisableRebuildTheRuleSetOfEachPairTouched() {
        Object svc = group("SVC");
        DynamicObject first = cfg(svc, BILL, "save", true, "1");
        DynamicObject second = cfg(svc, BILL, "submit,", true, "1");
        DynamicObject other = cfg(svc, BAL, "audit", true, "1");
        saveOp(first);
        saveOp(second);
        saveOp(other);

        assertTrue(statusOp("disable", first, other).isSuccess());
        assertFalse(enabled(first));
        // The first config is off, so only "submit" is left. The trailing comma of "submit," adds
        // no empty key. BAL's only config is off, so that rule set is deleted.
        assertEquals("submit", ruleKeys("SVC", BILL));
        assertTrue(ruleRows("SVC", BAL).isEmpty());

        statusOp("disable", second);
        assertTrue(ruleRows("SVC", BILL).isEmpty());
        assertTrue(statusOp("enable", first).isSuccess());
        assertEquals("save", ruleKeys("SVC", BILL));
        // A rule set created again after deletion is enabled.
        assertTrue(ruleRows("SVC", BILL).get(0).getBoolean("enabled"));
    }

    @Test
    void aConfigCannotBeEnabledOrDisabledTwiceAndOneRefusalStopsTheWholeOperation() {
        Object svc = group("SVC");
        DynamicObject on = cfg(svc, BILL, "save", true, "1");
        DynamicObject off = cfg(svc, BILL, "submit", false, "1");
        saveOp(on);
        saveOp(off);

        // The config that is already on refuses the whole enable, so the disabled one is not
        // enabled either.
        assertEquals("配置已启用，不能重复启用。", statusOp("enable", on, off).getMessage());
        assertFalse(enabled(off));
        assertEquals("配置已禁用，不能重复禁用。", statusOp("disable", off, on).getMessage());
        assertTrue(enabled(on));
        // Both refusals left the rule set as it was, holding only the enabled config's "save".
        assertEquals("save", ruleKeys("SVC", BILL));
    }
}
