// Stand-in for the host platform API: an open list of an entity with its selected rows and its list control; the host fires its events.
package kd.bos.list;

import java.util.Arrays;
import java.util.function.Consumer;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Each host event below is a new request: the thread cache starts empty. */
public class ListView extends FormView implements IListView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    /** Host side: opens the list of the parameter's entity with the plug-ins. */
    public ListView(ListShowParameter parameter, AbstractListPlugin... plugins) {
        super(parameter, plugins);
    }

    /** The list control "billlistap" shows the list's entity. */
    @Override
    protected Control newControl(String key) {
        return "billlistap".equals(key) ? new BillList(key, getBillFormId()) : super.newControl(key);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Host side: the user selects the rows of these pks. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    /** Host side: a toolbar item click: beforeItemClick, then itemClick unless cancelled. */
    public void clickItem(String itemKey) {
        ThreadCache.clear();
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        fire(p -> p.beforeItemClick(before));
        if (!before.isCancel()) {
            fire(p -> p.itemClick(new ItemClickEvent(this, itemKey)));
        }
    }

    /** Host side: a form operation has run; the plug-ins hear afterDoOperation. */
    public void doOperation(String operateKey) {
        ThreadCache.clear();
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(new AbstractOperate(operateKey))));
    }

    /** Host side: a click on the hyperlinked field of the row of the pk. */
    public void clickHyperLink(String fieldName, Object pk) {
        ThreadCache.clear();
        HyperLinkClickArgs args =
            new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, fieldName, new ListSelectedRow(pk)));
        fire(p -> p.billListHyperLinkClick(args));
    }

    /** Host side: the filter panel is set up with these quick-filter columns. */
    public void initFilterContainer(FilterColumn... columns) {
        ThreadCache.clear();
        FilterContainerInitArgs args = new FilterContainerInitArgs();
        args.getFilterContainerInitEvent().getCommonFilterColumns().addAll(Arrays.asList(columns));
        fire(p -> p.filterContainerInit(args));
    }

    /** Host side: loads the list: the parameter's filter and the plug-ins' setFilter give the filters and order. */
    public DynamicObject[] loadRows() {
        ThreadCache.clear();
        SetFilterEvent event = new SetFilterEvent();
        QFilter filter = ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getFilter();
        if (filter != null) {
            event.getQFilters().add(filter);
        }
        fire(p -> p.setFilter(event));
        return BusinessDataServiceHelper.load(getBillFormId(), null, event.getQFilters().toArray(new QFilter[0]),
            event.getOrderBy());
    }

    private String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    private void fire(Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin plugin : plugins) {
            event.accept((AbstractListPlugin) plugin);
        }
    }
}
