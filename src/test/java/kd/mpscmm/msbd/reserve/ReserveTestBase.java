/*
 * Gives tests shared setup and helpers. It provides a reset that runs before each test, builders
 * that create and save entity objects and field mappings, and small helpers for decimals, dates,
 * assertions and single-row queries.
 */
package kd.mpscmm.msbd.reserve;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Each test starts on an empty database with user 100 signed in and no grants; data is made through the ORM.
 */
public abstract class ReserveTestBase {

    protected static final long USER = 100L;

    @BeforeEach
    void resetHost() {
        // Clearing the database and the thread cache together keeps values from an earlier test
        // out of the next one.
        DB.reset();
        ThreadCache.clear();
        PermissionServiceHelper.revokeAll();
        // The user is set last, after grants are revoked, so every test begins as USER with no
        // permissions.
        RequestContext.get().setCurrUserId(USER);
    }

    /** Saves a new object of the entity with the given field/value pairs. */
    protected static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments are read as field, then value. An odd count makes fieldValues[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a field that is not a String throws
        // ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /** A mapping of a source entity to a target model: target field, source field, ... */
    protected static DynamicObject saveMapping(String source, String target, String... targetSourcePairs) {
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("sbs_billfieldmapping");
        mapping.set("sourcebill", source);
        mapping.set("targetobj", target);
        mapping.set("isenable", true);
        for (int i = 0; i < targetSourcePairs.length; i += 2) {
            // Each pair becomes one mapping row, with the target column first and the source
            // column second.
            DynamicObject row = mapping.getDynamicObjectCollection("entryentity").addNew();
            row.set("targetobjcolno", targetSourcePairs[i]);
            row.set("sourcebillcolno", targetSourcePairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        return mapping;
    }

    /** The standard supply mapping of the realtime balance. */
    protected static void saveBalanceMapping() {
        // Pairs are read as target, then source. So the reserve quantities of the standard model
        // come from the balance's lock columns, for example reserve_base_qty from lockbaseqty.
        saveMapping("im_inv_realbalance", "msmod_std_inv_field", "baseqty", "baseqty", "qty", "qty", "qty2nd",
            "qty2nd", "reserve_base_qty", "lockbaseqty", "reserve_qty", "lockqty", "reserve_qty2nd", "lockqty2nd",
            "materiel", "material", "baseunit", "baseunit", "unit", "unit", "unit2nd", "unit2nd", "org", "org",
            "warehouse", "warehouse", "lotnum", "lotnum", "billnum", "billnum");
    }

    protected static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    protected static Date monthsAgo(int months) {
        Calendar cal = Calendar.getInstance();
        // Counts back from now in calendar months; a negative argument gives a date in the future.
        cal.add(Calendar.MONTH, -months);
        return cal.getTime();
    }

    /** Compares decimals by value. */
    protected static void assertDec(String expected, BigDecimal actual) {
        // compareTo ignores scale, so an expected "1.0" matches an actual 1.00, which equals would
        // reject.
        org.junit.jupiter.api.Assertions.assertEquals(0, dec(expected).compareTo(actual),
            "expected " + expected + " but was " + actual);
    }

    protected static DynamicObject queryOne(String entity, String fields, Object id) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter("id", "=", id).toArray());
    }
}
