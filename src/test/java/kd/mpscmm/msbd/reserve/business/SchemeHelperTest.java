/*
 * Checks how SchemeHelper picks an auto-reserve scheme for a requirement bill. A scheme admits a
 * bill by the org scope of its org entries, read through the org structure's long numbers in a
 * default view, and by its filter expression. The tests then check how bills are grouped and
 * sorted per scheme and how a scheme's first rule is reached. Bills are built in memory only,
 * while schemes, strategies, rules and orgs are saved and read back through the helper.
 */
package kd.mpscmm.msbd.reserve.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestBase;

class SchemeHelperTest extends ReserveTestBase {

    private static final String BILL = "msmod_reservebill";

    /**
     * Org ids reseeded before each test. The long numbers put "!" between levels, so "100!200"
     * lies below "100".
     */
    private long parent;
    private long child;
    private long other;

    @BeforeEach
    void orgs() {
        DynamicObject view = save("bos_org_viewschema", "number", "15", "isdefault", true);
        parent = org("100", view);
        child = org("100!200", view);
        // Shares the parent's prefix without being below it.
        other = org("1000", view);
    }

    private static long org(String longNumber, DynamicObject view) {
        long id = save("bos_org", "number", longNumber).getLong("id");
        save("bos_org_structure", "org", id, "longnumber", longNumber, "view", view.getPkValue());
        return id;
    }

    /** An enabled auto-reserve scheme of the bill; orgId 0 applies to every org. */
    private static DynamicObject scheme(String filter, long orgId, boolean aggregate) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_scheme");
        scheme.set("require_bill", BILL);
        scheme.set("status", "A");
        scheme.set("autoreserve", true);
        scheme.set("aggregate", aggregate);
        scheme.set("reservefilter_tag", filter);
        if (orgId != 0) {
            DynamicObject orgEntry = scheme.getDynamicObjectCollection("orgentry").addNew();
            orgEntry.set("orgid", orgId);
            // Sub-orgs are included, so a scheme saved for parent also admits child.
            orgEntry.set("isincludesuborg", true);
        }
        // Every scheme sorts its bills by billno ascending, and getSortRequestBillList follows
        // this.
        DynamicObject sort = scheme.getDynamicObjectCollection("sort_entry").addNew();
        sort.set("sort_field_no", "billno");
        sort.set("sort_way", "asc");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        return scheme;
    }

    /**
     * Bills stay unsaved; the lookup reads their org and fields straight from the object.
     */
    private static DynamicObject bill(long id, String billNo, long orgId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("id", id);
        bill.set("billno", billNo);
        bill.set("org", orgId);
        return bill;
    }

    private static Object schemeOf(DynamicObject bill) {
        DynamicObject scheme = SchemeHelper.getUsableSchemeForReqBill(bill);
        return scheme == null ? null : scheme.getPkValue();
    }

    @Test
    void theFirstSchemeAdmittingTheBillsOrgAndFilterIsUsed() {
        // && binds tighter than ||; a ref's path reads the referenced object, the ref itself compares as its pk.
        Object underParent = scheme("AND(billno <> \"SKIP\", NOT(org.number = \"1000\")) || billno = \"SKIP\" && org < 0",
            parent, false).getPkValue();

        // child passes the org scope through parent's sub-orgs and passes the first clause of the
        // filter.
        assertEquals(underParent, schemeOf(bill(1L, "RB-1", child)));
        // The scoped org itself is admitted too.
        assertEquals(underParent, schemeOf(bill(1L, "RB-1", parent)));
        // other lies outside parent's scope.
        assertNull(schemeOf(bill(1L, "RB-1", other)));
        // SKIP fails the first clause. The second clause also needs org < 0, which this org does
        // not satisfy.
        assertNull(schemeOf(bill(1L, "SKIP", child)));
        // This scheme's filter cannot be parsed, and it is the only scheme admitting other's org.
        // The lookup for other therefore throws.
        scheme("billno =", other, false);
        assertThrows(KDBizException.class, () -> schemeOf(bill(1L, "RB-1", other)));

        // Saved last, this scheme is reached for SKIP only after the earlier schemes have all
        // turned the bill away. An empty filter admits any bill.
        Object forAll = scheme("", 0L, false).getPkValue();
        assertEquals(forAll, schemeOf(bill(1L, "SKIP", child)));
    }

    @Test
    void theAggregateSettingChoosesBetweenDetailAndAggregateSchemes() {
        Object detail = scheme(null, 0L, false).getPkValue();
        Object aggregate = scheme(null, 0L, true).getPkValue();

        // With no aggregate config, only the detail scheme is returned, keyed by its pk.
        assertEquals(Collections.singleton(detail), SchemeHelper.getAllSchemeByBillType(BILL).keySet());
        DynamicObject config = save("msmod_reserve_aggconfig", "isaggregate", true);
        // Aggregate mode switches to aggregate schemes alone.
        assertEquals(Collections.singleton(aggregate), SchemeHelper.getAllSchemeByBillType(BILL).keySet());
        config.set("compatibledetail", true);
        SaveServiceHelper.save(new DynamicObject[] {config});
        // compatibledetail keeps the detail schemes alongside the aggregate ones, giving both.
        assertEquals(2, SchemeHelper.getAllSchemeByBillType(BILL).size());
    }

    @Test
    void billsAreGroupedBySchemeAndSortedByItsSortEntries() {
        DynamicObject scheme = scheme(null, parent, false);
        DynamicObject b = bill(1L, "B", child);
        DynamicObject a = bill(2L, "A", parent);
        DynamicObject none = bill(3L, "C", other);
        Map<Object, DynamicObject> schemeMap = SchemeHelper.getAllSchemeByBillType(BILL);

        // The map is keyed by bill id, and a bill that no scheme admits has no entry.
        Map<Long, DynamicObject> billSchemes = SchemeHelper.getBillSchemeMap(BILL, new DynamicObject[] {b, none});
        assertEquals(scheme.getPkValue(), billSchemes.get(1L).getPkValue());
        assertNull(billSchemes.get(3L));
        // Bills are grouped by scheme id and sorted by billno ascending, A before B, whatever the
        // input order.
        assertEquals(Arrays.asList(a, b), SchemeHelper.getSortRequestBillList(new DynamicObject[] {b, a}, schemeMap)
            .get(scheme.getLong("id")));

        // Without a message list, one unmatched bill fails the whole call.
        KDBizException error = assertThrows(KDBizException.class,
            () -> SchemeHelper.getSortRequestBillList(new DynamicObject[] {b, none}, schemeMap));
        assertEquals("未找到合适预留方案，请先增加预留方案。", error.getMessage());

        List<String> messages = new ArrayList<>();
        Map<Long, List<DynamicObject>> groups =
            SchemeHelper.getSortRequestBillList(new DynamicObject[] {b, none, a}, schemeMap, "billno", messages);
        assertEquals(Arrays.asList(a, b), groups.get(scheme.getLong("id")));
        assertEquals(Collections.singletonList("单据C：未找到合适预留方案，请先增加预留方案。"), messages);
    }

    @Test
    void theFirstRuleIsTheFirstRuleOfTheFirstStrategy() {
        DynamicObject first = save("msmod_reserve_inv_rule", "number", "R1");
        DynamicObject second = save("msmod_reserve_inv_rule", "number", "R2");
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_strategy");
        strategy.getDynamicObjectCollection("rule_entry").addNew().set("reserve_inv_rule", first.getPkValue());
        strategy.getDynamicObjectCollection("rule_entry").addNew().set("reserve_inv_rule", second.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {strategy});
        DynamicObject scheme = scheme(null, 0L, false);
        // The scheme's first strategy entry points at a strategy whose rule entries list R1 then
        // R2.
        scheme.getDynamicObjectCollection("strategy_entry").addNew().set("strategy", strategy.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {scheme});

        // The scheme is read back from storage before the rule is looked up.
        DynamicObject loaded = BusinessDataServiceHelper.loadSingleFromCache(scheme.getPkValue(), "msmod_reserve_scheme");
        assertEquals("R1", SchemeHelper.getFirstRule(loaded).getString("number"));
        // A scheme without strategy entries has no first rule.
        assertNull(SchemeHelper.getFirstRule(scheme(null, 0L, false)));
    }
}
