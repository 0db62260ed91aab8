/*
 * Backs a dialog for releasing part of the quantity of selected reserve records. On creation it
 * loads the records whose ids arrive in the "ids" custom parameter, copying every field the form
 * shares with msmod_reserve_record into one entry row per record. Editing any of the three release
 * quantities derives the other two through ConvRateContext, capped at the row's reserved amounts,
 * with qtyChanged stopping the derived writes from starting their own conversions. On OK,
 * beforeClick validates the rows first; click then hands them to ReleaseHelper, writes operation
 * logs, returns true to the parent and closes. Closing releases the "remove" mutex held on each
 * listed record.
 */
package kd.mpscmm.msbd.reserve.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.ReleaseHelper;

public class PartRemoveFormPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(PartRemoveFormPlugin.class);
    private static final String BTN_OK = "btnok";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String RELEASE_QTY = "releaseqty";
    private static final String RELEASE_BASE_QTY = "releasebaseqty";
    private static final String RELEASE_QTY_2_ND = "releaseqty2nd";
    /**
     * Re-entrancy guard shared by the three quantity cases of propertyChanged: the setValue calls
     * a conversion makes on sibling fields raise further change events, and while this is true
     * those events do no conversion, so one edit never cascades back into another.
     */
    private boolean qtyChanged;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration neither beforeClick nor click would be called for the OK
        // button.
        Button control = this.getView().getControl(BTN_OK);
        control.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // The value is used as the operand of an "in" filter on id, so it is expected to hold the
        // selected record ids; when it is absent the error is logged and the dialog opens with no
        // rows.
        Object customParam = formShowParameter.getCustomParam("ids");
        if (customParam == null) {
            logger.error("参数ids为空。");
            return;
        }

        MainEntityType dataEntityType = (MainEntityType) this.getView().getModel().getDataEntityType();
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        MainEntityType reserveRecordEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserve_record");
        Set<String> queryFields = new HashSet<>();

        // Only keys that exist on both the form's entity and the reserve record entity are
        // selected, so the query never asks msmod_reserve_record for a field it lacks and every
        // selected value has a form field to land in.
        for (String fieldKey : allFields.keySet()) {
            DynamicProperty property = reserveRecordEntityType.getProperty(fieldKey);
            if (property != null) {
                queryFields.add(fieldKey);
            }
        }
        String selectFields = String.join(",", queryFields);

        DynamicObjectCollection recordCollection = QueryServiceHelper.query("msmod_reserve_record", selectFields, new QFilter[]{new QFilter("id", "in", customParam)});

        // An empty result is logged and leaves the dialog with no rows, which checkAllQtyIsZero
        // later rejects on OK.
        if (recordCollection == null || recordCollection.isEmpty()) {
            logger.error("通过id：{}查询预留记录数据已不存在", customParam);
            return;
        }

        // The loading writes sit between beginInit and endInit so they count as initialization
        // rather than user edits; the rows start out holding the stored values without any
        // conversion being run.
        this.getView().getModel().beginInit();
        for (DynamicObject reserveRecord : recordCollection) {
            // One row per record the query returns, so ids with no surviving record simply produce
            // no row.
            int newEntryRow = this.getView().getModel().createNewEntryRow(ENTRY_ENTITY);

            for (String queryField : queryFields) {
                this.getView().getModel().setValue(queryField, reserveRecord.get(queryField), newEntryRow);
            }
        }
        this.getView().getModel().endInit();
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        // checkAllQtyIsZero may cancel the event, and a cancelled click never reaches
        // doPartRemove.
        if (BTN_OK.equals(fieldKey)) {
            this.checkAllQtyIsZero(evt);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        if (BTN_OK.equals(fieldKey)) {
            this.doPartRemove();
        }
    }

    /**
     * 执行部分解除预留。
     */
    private void doPartRemove() {
        // Keyed by reserve record id; each value carries the three release quantities plus the
        // row's position.
        Map<Long, Map<String, Object>> reserveRecordMap = new HashMap<>(16);
        List<AppLogInfo> appLogInfoList = new ArrayList<>(16);

        String appNumber = this.getView().getFormShowParameter().getAppId();
        // Stays a single space when the form has no app number or the app cache has no entry for
        // it.
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(ENTRY_ENTITY);

        int i = 0;
        for (DynamicObject reserveRecord : entryEntity) {
            BigDecimal releaseQty = reserveRecord.getBigDecimal(RELEASE_QTY);
            BigDecimal releaseBaseQty = reserveRecord.getBigDecimal(RELEASE_BASE_QTY);
            BigDecimal releaseQty2nd = reserveRecord.getBigDecimal(RELEASE_QTY_2_ND);

            Map<String, Object> map = new HashMap<>(16);
            map.put("qty", releaseQty);
            map.put("baseQty", releaseBaseQty);
            map.put("qty2nd", releaseQty2nd);
            // Zero-based row position, so the first row sends 0, the second 1, and so on.
            map.put("index", i++);

            reserveRecordMap.put(reserveRecord.getLong("id"), map);
            appLogInfoList.add(this.buildReserveRecordOpLog(reserveRecord.getLong("id"), appId));
        }
        // On any exception the error is shown, no log is written and the dialog stays open so the
        // user can adjust and retry.
        try {
            ReleaseHelper.partRemoveReserveByReserveRecord(reserveRecordMap);
        } catch (Exception e) {
            logger.error("部分解除发生异常", e);
            this.getView().showErrorNotification(ResManager.loadKDString("预留记录部分解除失败：{0}", "PartRemoveFormPlugin_3", "mpscmm-mscommon-reserve", new Object[]{e.getMessage()}));
            return;
        }
        // Logs are written only after the release succeeded, one entry per row.
        LogServiceHelper.addBatchLog(appLogInfoList);

        // Closing after returning true also triggers beforeClosed, which releases the record
        // locks.
        this.getView().returnDataToParent(true);
        this.getView().close();
    }

    /**
     * Builds a "partremove" operation log entry for msmod_reserve_record whose keyword is the
     * record id, tagged with the resolved app id.
     */
    private AppLogInfo buildReserveRecordOpLog(long reserveRecordId, String appId) {
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setOpName("partremove", ResManager.loadKDString("部分解除", "PartRemoveFormPlugin_2", "mpscmm-mscommon-reserve"));
        appLogInfo.setOpDescription("");
        appLogInfo.setBizAppID(appId);
        appLogInfo.setKeyWord(String.valueOf(reserveRecordId));
        appLogInfo.setBizObjID("msmod_reserve_record");
        return appLogInfo;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // The affected row is taken from the first change record only.
        int rowIndex = valueSet[0].getRowIndex();
        DynamicObject materialDyc = (DynamicObject) this.getView().getModel().getValue("s_materiel", rowIndex);
        DynamicObject baseUnitDyc = (DynamicObject) this.getView().getModel().getValue("s_baseunit", rowIndex);
        DynamicObject unitDyc = (DynamicObject) this.getView().getModel().getValue("s_unit", rowIndex);
        DynamicObject unit2ndDyc = (DynamicObject) this.getView().getModel().getValue("s_unit2nd", rowIndex);

        ConvRateContext conRate = new ConvRateContext();
        switch (key) {
            // Each case converts only when the units its conversion needs are present and no
            // conversion is already running; the finally blocks clear the flag even if a
            // conversion throws.
            case RELEASE_QTY:
                if (!qtyChanged && materialDyc != null && unitDyc != null) {
                    // The flag is cleared when the handler ends, also when it throws.
                    qtyChanged = true;
                    try {
                        this.changeBaseQtyAnd2ndQty(rowIndex, valueSet[0], materialDyc, baseUnitDyc, unitDyc, unit2ndDyc, conRate);
                    } finally {
                        qtyChanged = false;
                    }
                }
                break;
            case RELEASE_BASE_QTY:
                // An edit of the base release quantity needs only the material; the unit and
                // second unit are optional and checked inside changeQtyAnd2ndQty.
                if (!qtyChanged && materialDyc != null) {
                    qtyChanged = true;
                    try {
                        this.changeQtyAnd2ndQty(rowIndex, valueSet[0], materialDyc, baseUnitDyc, unitDyc, unit2ndDyc, conRate);
                    } finally {
                        qtyChanged = false;
                    }
                }
                break;
            case RELEASE_QTY_2_ND:
                // An edit of the second release quantity needs the second unit as well as the
                // material.
                if (!qtyChanged && unit2ndDyc != null && materialDyc != null) {
                    qtyChanged = true;
                    try {
                        this.changeBaseQtyAndQty(rowIndex, valueSet[0], materialDyc, baseUnitDyc, unitDyc, unit2ndDyc, conRate);
                    } finally {
                        qtyChanged = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * OK is refused when there are no rows, or when some row has every release quantity null or
     * zero; null counts as zero. The first such row is reported one-based, e.g. the third row
     * gives 3, and the check stops there.
     */
    private void checkAllQtyIsZero(BeforeClickEvent beforeClickEvent) {
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(ENTRY_ENTITY);
        if (entryEntity.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择要解除的预留记录。", "PartRemoveFormPlugin_1", "mpscmm-mscommon-reserve"));
            beforeClickEvent.setCancel(true);
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject reserveRecord = entryEntity.get(i);
            BigDecimal releaseBaseQty = reserveRecord.getBigDecimal(RELEASE_BASE_QTY);
            BigDecimal releaseQty = reserveRecord.getBigDecimal(RELEASE_QTY);
            BigDecimal releaseQty2nd = reserveRecord.getBigDecimal(RELEASE_QTY_2_ND);
            if ((releaseBaseQty == null || BigDecimal.ZERO.compareTo(releaseBaseQty) == 0)
                    && (releaseQty == null || BigDecimal.ZERO.compareTo(releaseQty) == 0)
                    && (releaseQty2nd == null || BigDecimal.ZERO.compareTo(releaseQty2nd) == 0)) {
                this.getView().showTipNotification(ResManager.loadKDString("第{0}行解除基本数量、解除数量、解除辅助数量不能全为0。", "PartRemoveFormPlugin_0", "mpscmm-mscommon-reserve", new Object[]{i + 1}));
                beforeClickEvent.setCancel(true);
                break;
            }
        }
    }

    /**
     * Handles an edit of the second release quantity: the new value may not exceed the row's
     * reserved qty2nd, and the base and unit quantities follow only when the material converts in
     * direction "B" or "C".
     */
    private void changeBaseQtyAndQty(int index, ChangeData changeData, DynamicObject materialDyc, DynamicObject baseUnitDyc, DynamicObject unitDyc, DynamicObject unit2ndDyc, ConvRateContext conRate) {
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        BigDecimal qty2nd = (BigDecimal) this.getView().getModel().getValue("qty2nd", index);

        // An excess is undone silently: with qty2nd 10, typing 12 writes the old value back inside
        // an init block so no further change event follows.
        if (qty2nd.compareTo(newValue) < 0) {
            this.getView().getModel().beginInit();
            this.getView().getModel().setValue(RELEASE_QTY_2_ND, oldValue, index);
            this.getView().getModel().endInit();
            return;
        }

        if (this.checkDir(materialDyc, "B")) {
            BigDecimal reserveBaseQty = (BigDecimal) this.getModel().getValue("base_qty", index);
            // Derives the base release quantity from the new value through conRate, passing the
            // material, base unit and second unit ids.
            BigDecimal baseQty = conRate.getSrcQty(newValue, materialDyc.getLong("id"), baseUnitDyc.getLong("id"), unit2ndDyc.getLong("id"));
            // Capped at the reserved base quantity: with base_qty 100, a derived 120 becomes 100.
            if (baseQty.compareTo(reserveBaseQty) > 0) {
                baseQty = reserveBaseQty;
            }
            this.getModel().setValue(RELEASE_BASE_QTY, baseQty, index);

            if (unitDyc != null) {
                BigDecimal reserveQty = (BigDecimal) this.getView().getModel().getValue("qty", index);
                // The unit release quantity is derived from the capped base quantity, not from the
                // edited value, then capped at the reserved qty.
                BigDecimal qty = conRate.getSrcQty(baseQty, materialDyc.getLong("id"), unitDyc.getLong("id"), baseUnitDyc.getLong("id"));
                if (qty.compareTo(reserveQty) > 0) {
                    qty = reserveQty;
                }
                this.getModel().setValue(RELEASE_QTY, qty, index);
            }
        }
    }

    /**
     * Handles an edit of the unit release quantity: the new value may not exceed the reserved qty;
     * the base quantity always follows, and the second quantity only when a second unit exists and
     * the material converts in direction "A" or "C".
     */
    private void changeBaseQtyAnd2ndQty(int index, ChangeData changeData, DynamicObject materialDyc, DynamicObject baseUnitDyc, DynamicObject unitDyc, DynamicObject unit2ndDyc, ConvRateContext conRate) {
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        BigDecimal qty = (BigDecimal) this.getView().getModel().getValue("qty", index);

        // Same silent revert as the other handlers: with qty 5, typing 6 restores the old value.
        if (qty.compareTo(newValue) < 0) {
            this.getView().getModel().beginInit();
            this.getView().getModel().setValue(RELEASE_QTY, oldValue, index);
            this.getView().getModel().endInit();
            return;
        }
        BigDecimal reserveBaseQty = (BigDecimal) this.getModel().getValue("base_qty", index);
        BigDecimal baseQty = conRate.getSrcQty(newValue, materialDyc.getLong("id"), baseUnitDyc.getLong("id"), unitDyc.getLong("id"));
        if (baseQty.compareTo(reserveBaseQty) > 0) {
            baseQty = reserveBaseQty;
        }
        this.getModel().setValue(RELEASE_BASE_QTY, baseQty, index);

        //存在辅单位时，按换算方向计算解除辅助数量
        if (unit2ndDyc != null) {
            if (checkDir(materialDyc, "A")) {
                BigDecimal reserveQty2nd = (BigDecimal) this.getModel().getValue("qty2nd", index);
                // Derived from the capped base quantity, so both follow-on values stay consistent
                // with each other.
                BigDecimal unit2ndQty = conRate.getSrcQty(baseQty, materialDyc.getLong("id"), unit2ndDyc.getLong("id"), baseUnitDyc.getLong("id"));
                if (unit2ndQty.compareTo(reserveQty2nd) > 0) {
                    unit2ndQty = reserveQty2nd;
                }
                this.getModel().setValue(RELEASE_QTY_2_ND, unit2ndQty, index);
            }
        }
    }


    /**
     * Handles an edit of the base release quantity: the new value may not exceed the reserved
     * base_qty; the unit quantity follows whenever a unit exists, and the second quantity when a
     * second unit exists and direction "A" or "C" applies.
     */
    private void changeQtyAnd2ndQty(int index, ChangeData changeData, DynamicObject materialDyc, DynamicObject baseUnitDyc, DynamicObject unitDyc, DynamicObject unit2ndDyc, ConvRateContext conRate) {
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        BigDecimal baseQty = (BigDecimal) this.getView().getModel().getValue("base_qty", index);

        if (baseQty.compareTo(newValue) < 0) {
            this.getView().getModel().beginInit();
            this.getView().getModel().setValue(RELEASE_BASE_QTY, oldValue, index);
            this.getView().getModel().endInit();
            return;
        }

        if (unitDyc != null) {
            BigDecimal reserveQty = (BigDecimal) this.getView().getModel().getValue("qty", index);
            // The unit quantity comes straight from the edited base value and is capped at the
            // reserved qty.
            BigDecimal qty = conRate.getSrcQty(newValue, materialDyc.getLong("id"), unitDyc.getLong("id"), baseUnitDyc.getLong("id"));
            if (qty.compareTo(reserveQty) > 0) {
                qty = reserveQty;
            }
            this.getModel().setValue(RELEASE_QTY, qty, index);
        }
        if (unit2ndDyc != null) {
            if (this.checkDir(materialDyc, "A")) {
                BigDecimal reserveQty2nd = (BigDecimal) this.getModel().getValue("qty2nd", index);
                // The second quantity is also derived from the edited base value rather than from
                // the unit quantity just written.
                BigDecimal unit2ndQty = conRate.getSrcQty(newValue, materialDyc.getLong("id"), unit2ndDyc.getLong("id"), baseUnitDyc.getLong("id"));
                if (unit2ndQty.compareTo(reserveQty2nd) > 0) {
                    unit2ndQty = reserveQty2nd;
                }
                this.getModel().setValue(RELEASE_QTY_2_ND, unit2ndQty, index);
            }
        }
    }

    /**
     * True only when the material has both auxptyunit and unitconvertdir set and the direction
     * equals dir ignoring case or is "C". For dir "A": a material with "C" gives true, with "B"
     * false; a null material gives false.
     */
    protected boolean checkDir(DynamicObject material, String dir) {
        if (material == null) {
            return false;
        }
        String unitConvertDir = material.getString("unitconvertdir");
        Object auxptyUnitId = material.get("auxptyunit");
        boolean isUseAuxptyUnit = auxptyUnitId != null && unitConvertDir != null;
        return isUseAuxptyUnit && (unitConvertDir.equalsIgnoreCase(dir) || "C".equalsIgnoreCase(unitConvertDir));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs on every close, including a plain cancel, releasing the "remove" lock on
        // msmod_reserve_record for each row's id.
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(ENTRY_ENTITY);
        for (DynamicObject reserveRecord : entryEntity) {
            String recordId = reserveRecord.getString("id");
            MutexHelper.release("msmod_reserve_record", "remove", recordId);
        }
    }
}
