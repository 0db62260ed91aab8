package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveTestBase;

class FilterParserTest extends ReserveTestBase {

    private static DynamicObject bill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("msmod_reservebill");
        bill.set("billno", "RB-1");
        bill.set("org", save("bos_org", "number", "200").getPkValue());
        return bill;
    }

    private static boolean eval(String formula) {
        return FilterParser.execExcelFormula(formula, bill());
    }

    @Test
    void formulasOverTheBillsFieldsAreEvaluated() {
        assertTrue(eval(null));
        assertTrue(eval("  "));
        assertTrue(eval("billno = \"RB-1\""));
        assertFalse(eval("billno == 'RB-2'"));
        assertTrue(eval("AND(billno = \"RB-1\", org.number = \"200\")"));
        assertTrue(eval("or(billno = \"X\", NOT(org = 0))"));
        // && binds tighter than ||.
        assertTrue(eval("billno <> \"RB-1\" || org > 0 && TRUE"));
        assertFalse(eval("(billno != \"X\" || FALSE) && org <= 0"));
        // Text against a number compares as numbers; a blank field counts as 0 there and as "" against text.
        assertTrue(eval("\"10\" > 9.5"));
        assertTrue(eval("org.name = \"\" && org.name < 1"));
    }

    @Test
    void malformedFormulasThrow() {
        for (String formula : new String[] {"billno =", "AND(billno = \"RB-1\"", "billno = \"RB-1\")",
            "NOT(TRUE, FALSE)", "SUM(1)", "billno # 1", "nofield = 1"}) {
            assertThrows(RuntimeException.class, () -> eval(formula), formula);
        }
    }
}
