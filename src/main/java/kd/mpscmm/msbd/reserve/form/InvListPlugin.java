/*
 * Adds a list-toolbar action that opens the reserve operation log for the single selected row. It
 * takes that row's primary key and opens the log list in a new main tab, filtered to entries whose
 * balid equals that key.
 */
package kd.mpscmm.msbd.reserve.form;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class InvListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemName = evt.getItemKey();
        switch (itemName) {
            case "showreserve":
                // The selection comes from the list view, so the plugin only works when its view
                // is an IListView.
                ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
                Object[] ids = rows.getPrimaryKeyValues();
                // Both an empty selection and more than one row show a tip and open nothing.
                if (ids.length != 1) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("必须选择一条记录。",
                                    "AggregateListPlugin_0", "mpscmm-mscommon-reserve", new Object[0]));
                    break;
                }
                ListShowParameter fsp = new ListShowParameter();
                // Opens the list of the "msmod_reserve_oplog" form instead of a single bill.
                fsp.setBillFormId("msmod_reserve_oplog");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ListFilterParameter param = fsp.getListFilterParameter();
                // The selected list row's primary key becomes the balid filter value, so the log
                // shows only records for that balance row.
                QFilter qFilter = new QFilter("balid", "=", ids[0]);
                param.setFilter(qFilter);
                this.getView().showForm(fsp);
                break;
            default:
                break;
        }
    }
}
