/*
 * Manages the reserve record list. The partremove toolbar action first checks permission,
 * selection size and a mutex lock per record, then opens a modal removal form; when that form
 * closes, the close callback refreshes the list. The updata operation reloads the selected
 * records, copies r_ and s_ field values from a helper query onto them and saves them in batches.
 * Hyperlink clicks open the source or supply bill for viewing, and the filter hooks fix the sort
 * order, hide all-zero records and clear quick-filter defaults. The two field-name sets are shared
 * state that initSelectInfo rebuilds before each update.
 */
package kd.mpscmm.msbd.reserve.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.reserve.business.helper.ReserveRecordDataSetHelper;

/**
 * 预留记录列表插件
 *
 */
public class ReserveRecordListPlugin extends AbstractListPlugin {

    /**
     * Field names copied back onto records during the update; it starts with bill_entry, which the
     * copy loop never reads from the query row, and after initSelectInfo plus the merge in
     * updateInfo it also holds every r_ and every s_ field.
     */
    private Set<String> billModelFieldSet = new HashSet<>(Collections.singletonList("bill_entry"));

    /**
     * Collects the s_ fields found by initSelectInfo; updateInfo merges it into billModelFieldSet
     * so fields with both prefixes are copied.
     */
    private Set<String> balModelFieldSet = new HashSet<>(16);

    /**
     * Permission item id passed to checkPermission for the partremove action.
     */
    private static final String REMOVE_PERM = "16D1ZB+L7WH0";

    /**
     * 点击工具栏事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // Checks run in order (permission, non-empty selection, size limit, locking), and any
        // failure cancels the click so itemClick never opens the removal form.
        if ("partremove".equals(key)) {
            String appId = this.getView().getFormShowParameter().getAppId();
            int hasPermission = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
                "bos_org", 0L, appId, "msmod_reserve_record", REMOVE_PERM);
            // A result of 0 from checkPermission is treated as no permission; the check passes
            // bos_org with org 0L and the app id of the current form.
            if (hasPermission == 0) {
                String msg = ResManager.loadKDString("无“预留记录”的“预留解除”权限，请联系管理员。", "ReserveRecordListPlugin_3",
                    "mpscmm-mscommon-reserve", new Object[] {});
                this.getView().showErrorNotification(msg);
                evt.setCancel(true);
                return;
            }
            ListSelectedRowCollection selectRecordList = this.getSelectedRows();
            if (selectRecordList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReserveRecordListPlugin_2",
                    "mpscmm-mscommon-reserve", new Object[] {}));
                evt.setCancel(true);
                return;
            }
            int maxSize = 1000;
            if (selectRecordList.size() > maxSize) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("预留部分解除一次最多不能超过{0}条。", "ReserveRecordListPlugin_1",
                            "mpscmm-mscommon-reserve", new Object[] {maxSize}));
                evt.setCancel(true);
                return;
            }
            // 锁定选中行
            Object[] reserveRecordIds = selectRecordList.getPrimaryKeyValues();
            Set<String> lockedRecordIds = new HashSet<>(reserveRecordIds.length);
            // Each selected record is locked for the remove operation; if one lock fails, only the
            // ids already locked in this loop are released, because the failing one was never
            // acquired. When every lock succeeds, all the locks stay held after this method
            // returns.
            for (Object reserveRecordId : reserveRecordIds) {
                String recordIdStr = String.valueOf(reserveRecordId);
                MutexLockInfo lockInfo = new MutexLockInfo(recordIdStr, recordIdStr, "default_netctrl",
                    "msmod_reserve_record", "remove", true, null);
                // errorMsg receives the failure text from MutexHelper.require, which is then shown
                // to the user.
                StringBuilder errorMsg = new StringBuilder();
                boolean isMutexLocked = MutexHelper.require(this.getView(), lockInfo, errorMsg);
                if (!isMutexLocked) {
                    this.getView().showErrorNotification(errorMsg.toString());
                    evt.setCancel(true);
                    if (!lockedRecordIds.isEmpty()) {
                        for (String recordId : lockedRecordIds) {
                            MutexHelper.release("msmod_reserve_record", "remove", recordId);
                        }
                    }
                    return;
                }
                lockedRecordIds.add(recordIdStr);
            }
        }
    }

    /**
     * 点击工具栏事件-业务动作处理
     *
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only reached when beforeItemClick did not cancel, so the selection is non-empty, has at
        // most 1000 rows and is locked.
        if ("partremove".equals(key)) {
            // 预留部分解除
            this.showPartRemove();
        }
    }

    /**
     * 处理工具栏更新结果
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            // The operation key is matched as spelled; other operations get no extra handling
            // here.
            case "updata":
                this.updateInfo();
                break;
        }
    }

    /**
     * Refreshes the selected records after the updata operation. It queries current values through
     * ReserveRecordDataSetHelper and keys each result row by its reserveid. It then copies the
     * non-null values of matching r_ and s_ fields onto the loaded records with the same id, saves
     * the records and refreshes the list.
     */
    private void updateInfo() {
        ListSelectedRowCollection reserveIds = this.getSelectedRows();
        Object[] primaryKeyValues = reserveIds.getPrimaryKeyValues();
        // 查询保留记录所需要的信息
        ReserveRecordDataSetHelper dataSetHelper = new ReserveRecordDataSetHelper();
        List<QFilter> recordFilters = new ArrayList<>(16);
        recordFilters.add(new QFilter("id", "in", primaryKeyValues));
        DataSet reserveRecord = dataSetHelper.getReserveRecordInfo(recordFilters);
        // 加载更新后的预留记录信息
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserve_record");
        DynamicObject[] msmodReserveRecords = BusinessDataServiceHelper.load(primaryKeyValues, dataEntityType);
        // initSelectInfo must run before the merge so that the sets hold the entity's current
        // fields; it also replaces both sets, so names from earlier calls do not pile up.
        this.initSelectInfo();
        this.billModelFieldSet.addAll(balModelFieldSet);
        Map<Long, Map<String, Object>> maps = new HashMap<>(msmodReserveRecords.length);
        String[] fieldNames = reserveRecord.getRowMeta().getFieldNames();
        while (reserveRecord.hasNext()) {
            Row row = reserveRecord.next();
            //保留ID
            Long reserveid = row.getLong("reserveid");
            Map<String, Object> map = new HashMap<>(msmodReserveRecords.length);
            // Only fields that exist as columns of the query result are read; bill_entry is never
            // taken from the row, so it is never overwritten on the records.
            for (String billField : this.billModelFieldSet) {
                if (!"bill_entry".equals(billField)) {
                    for (String rowName : fieldNames) {
                        if (rowName.equals(billField)) {
                            map.put(billField, row.get(billField));
                            break;
                        }
                    }
                }
            }
            // A later row with the same reserveid replaces the earlier map.
            maps.put(reserveid, map);
        }
        reserveRecord.close();
        for (DynamicObject msmodReserveRecord : msmodReserveRecords) {
            //当前行数据
            long fid = msmodReserveRecord.getLong("id");
            // Records are matched to query rows by an id equal to reserveid; a null value in the
            // map leaves the loaded value untouched.
            Map<String, Object> recordMap = maps.get(fid);
            for (String fieldName : this.billModelFieldSet) {
                if (recordMap.get(fieldName) != null) {
                    msmodReserveRecord.set(fieldName, recordMap.get(fieldName));
                }
            }
        }
        //修改后集合，临时使用-保存
        ArrayList<DynamicObject> reserveRecordList = new ArrayList<>(1024);
        for (DynamicObject msmodReserveRecord : msmodReserveRecords) {
            // 批量保存
            if (reserveRecordList.size() >= 1000) {
                SaveServiceHelper.save(reserveRecordList.toArray(new DynamicObject[0]));
                reserveRecordList.clear();
            }
            reserveRecordList.add(msmodReserveRecord);
        }
        // 剩余数据
        if (!reserveRecordList.isEmpty()) {
            SaveServiceHelper.save(reserveRecordList.toArray(new DynamicObject[0]));
        }
        this.refreshList();
    }

    /**
     * Opens msmod_reserve_remove modally with the selected ids under the ids parameter; the
     * partremove action id routes its close result to closedCallBack.
     */
    private void showPartRemove() {
        ListSelectedRowCollection selectRecordList = this.getSelectedRows();
        Object[] reserveRecordIds = selectRecordList.getPrimaryKeyValues();
        // 参数对象
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("msmod_reserve_remove");
        formShowParameter.setCustomParam("ids", reserveRecordIds);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "partremove"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Splits the reserve record entity's fields by prefix: names starting with r_ go to
     * billModelFieldSet, names starting with s_ go to balModelFieldSet, and all others are
     * ignored.
     */
    private void initSelectInfo() {
        // 按字段前缀区分源单字段与供应单据字段
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("msmod_reserve_record");
        Map<String, IDataEntityProperty> allFieldMap = entityType.getAllFields();
        billModelFieldSet = new HashSet<>(Collections.singletonList("bill_entry"));
        balModelFieldSet = new HashSet<>(16);
        for (String key : allFieldMap.keySet()) {
            if (key.startsWith("r_")) {
                billModelFieldSet.add(key);
            } else if (key.startsWith("s_")) {
                balModelFieldSet.add(key);
            }
        }
    }

    /**
     * 单据链接点击事件
     *
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Default hyperlink handling is cancelled up front, so clicks on fields other than bill_no
        // and s_billnum open nothing.
        args.setCancel(true);
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        BillList list = (BillList) this.getControl("billlistap");
        // The primary key is cast to Long, so the list's key must be a long value.
        Long pkId = (Long) currentRow.getPrimaryKeyValue();
        switch (fieldName) {
            // 源单编号
            case "bill_no":
                this.showSrcBill(pkId, list);
                break;
            // 供应单据编号
            case "s_billnum":
                this.showSupplyBill(pkId, list);
                break;
        }
    }

    /**
     * Loads only bill_obj and bill_id of the clicked record; the number of bill_obj serves as the
     * form id to open and bill_id as its primary key. Nothing opens if the key or the loaded
     * record is null.
     */
    private void showSrcBill(Long pkId, BillList list) {
        // 查询选中行的源单编号
        DynamicObject selectRowEntry = null;
        if (pkId != null) {
            selectRowEntry = BusinessDataServiceHelper.loadSingle(pkId, list.getBillFormId(), "bill_obj,bill_id");
        }
        // 展示源单
        if (selectRowEntry != null) {
            String billName = selectRowEntry.getDynamicObject("bill_obj").getString("number");
            long billId = selectRowEntry.getLong("bill_id");
            this.openBillInfoShowPage(billName, billId);
        }
    }

    /**
     * Works like showSrcBill but reads bal_obj and bal_id.
     */
    private void showSupplyBill(Long pkId, BillList list) {
        // 查询选中行的供应单据编号
        DynamicObject selectRowEntry = null;
        if (pkId != null) {
            selectRowEntry = BusinessDataServiceHelper.loadSingle(pkId, list.getBillFormId(), "bal_obj,bal_id");
        }
        // 展示供应单据
        if (selectRowEntry != null) {
            String billName = selectRowEntry.getDynamicObject("bal_obj").getString("number");
            long billId = selectRowEntry.getLong("bal_id");
            this.openBillInfoShowPage(billName, billId);
        }
    }

    /**
     * Opens the bill read-only in a new main tab page.
     */
    private void openBillInfoShowPage(String billNumber, Long billId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(billNumber);
        showParameter.setPkId(billId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // After the default filters are built, the sort order is fixed as newest creation date
        // first, then bill number descending, then entry sequence ascending. The appended filter
        // joins the three quantity checks with or, so a record is hidden only when base_qty, qty
        // and qty2nd are all zero.
        super.setFilter(e);
        e.setOrderBy("create_date desc,bill_no desc,billentry_seq asc");
        // 增加额外过滤条件，剔除预留数量均为零的记录
        e.getQFilters().add(
            new QFilter("base_qty", "<>", BigDecimal.ZERO).or("qty", "<>", BigDecimal.ZERO).or("qty2nd", "<>", BigDecimal.ZERO));
    }

    /**
     * 刷新列表
     */
    private void refreshList() {
        BillList billList = (BillList) this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * 过滤面板初始化：从其他页面打开时清空快速过滤项的默认值
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Every column is cast to CommonFilterColumn, so all common filter columns must be of that
        // type.
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;// 快速过滤项
            // The check looks at the field only to see that it is non-null, so when the list is
            // opened from another form, every named quick filter loses its default.
            if (isFilterCloseAcctBizTime(commonFilterColumn.getFieldName())) {
                // 清空默认值
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }

    /**
     * 父页面存在且不是表单设计器或应用首页，并且字段名不为空时返回true
     */
    protected boolean isFilterCloseAcctBizTime(String fieldName) {
        // A null parent form id keeps the defaults, and the form designer and app home parents are
        // handled the same way.
        String parentFormId = getView().getFormShowParameter().getParentFormId();
        return parentFormId != null && fieldName != null && !"ide_formdesigner".equals(parentFormId)
            && !"sbs_apphome".equals(parentFormId);
    }

    /**
     * 关闭窗口后返回处理
     *
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // 预留部分解除
        if ("partremove".equals(actionId) && returnData != null && (Boolean) returnData) {
            this.refreshList();
            this.getView().showSuccessNotification(
                ResManager.loadKDString("预留解除成功。", "ReserveRecordListPlugin_0", "mpscmm-mscommon-reserve", new Object[] {}));
        }
    }
}
