/*
 * Checks each saved reserve service configuration for a service group, a bill and at least one
 * bill operation. It adds one message per missing item, so all gaps show at once.
 */
package kd.mpscmm.msbd.reserve.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 预留服务配置保存校验器。
 * 保存操作和启用、禁用操作直接取用服务分组、单据和单据操作，因此三者必须录入，且单据操作至少有一个操作标识。
 */
public class ReserveServiceSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bizData = dataEntity.getDataEntity();
            if (bizData.getDynamicObject("group") == null) {
                this.addMessage(dataEntity, ResManager.loadKDString("请选择预留服务分组。", "ReserveServiceSaveValidator_1", "mpscmm-mscommon-reserve"));
            }
            if (bizData.getDynamicObject("billobject") == null) {
                this.addMessage(dataEntity, ResManager.loadKDString("请选择单据。", "ReserveServiceSaveValidator_2", "mpscmm-mscommon-reserve"));
            }
            // 逗号分隔的操作标识，空的片段不算
            String billOp = bizData.getString("billoperation");
            // Only commas are removed, so "," or an empty value fails while ",save," passes. A
            // value made only of blanks is not treated as empty.
            if (billOp == null || billOp.replace(",", "").isEmpty()) {
                this.addMessage(dataEntity, ResManager.loadKDString("请选择单据操作。", "ReserveServiceSaveValidator_3", "mpscmm-mscommon-reserve"));
            }
        }
    }
}
