/*
 * Rejects saving or enabling a record in the "ReserveReplace" group with transfer type "5" when no
 * field-mapping configuration exists for its bill object. validate skips disable operations and
 * empty batches. It then calls checkReserveReplaceBillObject, which first gathers the bill object
 * numbers of qualifying records through getTransferType5EntityNumberSet and loads the matching
 * mapping rows in one cached query. After that it adds an error to each qualifying record whose
 * bill object is not among them. Both passes repeat the same qualifying test, including the
 * inverted enable flag on enable operations, so the queried set and the per-record check select
 * the same records.
 */
package kd.mpscmm.msbd.reserve.validator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *
 * 此校验器为预留服务分组保存校验器<br>
 * 适用场景：“预留替换”分组下转换类型为“5”且启用的单据，须已配置“预留映射配置”<br>
 * 保存和启用时均执行此校验
 *
 *
 */
public class ReserveReplaceServiceSaveValidator extends AbstractValidator {

    private static final String TRANSFER_TYPE_5 = "5";
    private static final String RESERVE_REPLACE = "ReserveReplace";

    /**
     * Adds the group number, bill object number and transfer type to the superclass property set,
     * so these values are loaded on each data entity that the checks below read.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> fieldSet = super.preparePropertys();
        fieldSet.add("group.number");
        fieldSet.add("billobject.number");
        fieldSet.add("transfertype");
        return fieldSet;
    }

    @Override
    public void validate() {
        String operateType = this.getOperateType();
        // Disable operations are exempt from this check and return with no messages.
        if ("disable".equalsIgnoreCase(operateType)) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        checkReserveReplaceBillObject(dataEntities);
    }

    /**
     *  启用状态下转换类型为5的单据未配置预留映射时，添加校验错误
     *
     */
    private void checkReserveReplaceBillObject(ExtendedDataEntity[] dataEntities) {

        Set<String> entitySet = getTransferType5EntityNumberSet(dataEntities);
        // When no record qualifies, the mapping query is skipped entirely.
        if (entitySet.isEmpty()) {
            return;
        }
        // One query covers the whole batch instead of one lookup per record.
        Set<String> existEntitySet = this.getExistReserveMappingEntityNumber(entitySet);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizData = dataEntity.getDataEntity();
            DynamicObject group = bizData.getDynamicObject("group");
            String groupNumber = group.getString("number");
            DynamicObject billObject = bizData.getDynamicObject("billobject");
            String entityNumber = billObject.getString("number");
            String entityName = billObject.getString("name");
            boolean enable = bizData.getBoolean("enable");

            String operateType = this.getOperateType();
            // During an enable operation the stored flag is inverted before the test. For example,
            // a record stored as false that is being enabled counts as true and is checked, while
            // one stored as true counts as false and is skipped.
            if ("enable".equalsIgnoreCase(operateType)) {
                enable = !enable;
            }
            String transferType = bizData.getString("transfertype");

            // The group number is compared ignoring case, but the transfer type must equal "5"
            // exactly.
            if (RESERVE_REPLACE.equalsIgnoreCase(groupNumber) && TRANSFER_TYPE_5.equals(transferType) && enable) {
                if (!existEntitySet.contains(entityNumber)) {
                    // 请到“预留映射配置”，配置{0}与预留供应模型的映射。
                    String errorMessage = ResManager.loadKDString("请到“预留映射配置”，配置{0}与预留供应模型的映射。", "ReserveServiceSaveValidator_0", "mpscmm-mscommon-reserve", new Object[]{entityName});
                    // The message is attached to this one entity, so only the records missing a
                    // mapping fail.
                    this.addMessage(dataEntity, errorMessage);
                }

            }

        }
    }

    /**
     *  获取已启用且目标对象为msmod_std_inv_field的字段映射配置中的来源单据
     */
    private Set<String> getExistReserveMappingEntityNumber(Set<String> entitySet) {
        // Restricts the lookup to mappings whose source bill is one of the qualifying bill objects
        // and whose target object is msmod_std_inv_field.
        QFilter filter = new QFilter("sourcebill", "in", entitySet);
        filter = filter.and(new QFilter("targetobj", "=", "msmod_std_inv_field"));
        filter.and("isenable", "=", true);
        // loadFromCache returns the rows keyed by id; only the values are used, each reduced to
        // its source bill id.
        Map<Object, DynamicObject> reserveBillMappingMap =
                BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", "id,sourcebill", filter.toArray());
        // With no rows found this stays an empty set, so every qualifying record in the batch
        // receives the error.
        Set<String> existEntitySet = Collections.emptySet();
        if (reserveBillMappingMap != null && !reserveBillMappingMap.isEmpty()) {
            existEntitySet = reserveBillMappingMap.values().stream()
                    .map(object -> object.getString("sourcebill.id"))
                    .collect(Collectors.toSet());
        }
        return existEntitySet;
    }

    /**
     * Applies the qualifying test to every record and collects the bill object numbers. The
     * HashSet drops duplicates, so two records with the same bill object add one value to the
     * query filter.
     */
    private Set<String> getTransferType5EntityNumberSet(ExtendedDataEntity[] dataEntities) {
        Set<String> entitySet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizData = dataEntity.getDataEntity();
            DynamicObject group = bizData.getDynamicObject("group");
            String groupNumber = group.getString("number");
            DynamicObject billObject = bizData.getDynamicObject("billobject");
            String entityNumber = billObject.getString("number");
            boolean enable = bizData.getBoolean("enable");

            String operateType = this.getOperateType();
            if ("enable".equalsIgnoreCase(operateType)) {
                enable = !enable;
            }
            String transferType = bizData.getString("transfertype");

            if (RESERVE_REPLACE.equalsIgnoreCase(groupNumber) && TRANSFER_TYPE_5.equals(transferType) && enable) {
                entitySet.add(entityNumber);
            }

        }
        return entitySet;
    }

}
