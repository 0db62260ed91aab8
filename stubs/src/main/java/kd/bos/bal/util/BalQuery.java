// Stand-in for the host platform API: reads balance rows for the negative-quantity check.
package kd.bos.bal.util;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalQuery {

    public static DataSet getBalData4NegativeCheck(String balEntity, QFilter filter, String[] fields) {
        return QueryServiceHelper.queryDataSet(BalQuery.class.getName(), balEntity, String.join(",", fields),
            filter.toArray(), null);
    }
}
