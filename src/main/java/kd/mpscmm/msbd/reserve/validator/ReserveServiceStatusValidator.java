/*
 * Rejects enabling a configuration that is already enabled, and disabling one that is already
 * disabled.
 */
package kd.mpscmm.msbd.reserve.validator;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 预留服务配置启用、禁用校验器：已启用的配置不能再启用，已禁用的配置不能再禁用。
 */
public class ReserveServiceStatusValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // The enable field is added to the loaded properties so that validate can read it.
        Set<String> fieldSet = super.preparePropertys();
        fieldSet.add("enable");
        return fieldSet;
    }

    @Override
    public void validate() {
        // enable 仍是操作前的值
        boolean enable = "enable".equalsIgnoreCase(this.getOperateType());
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (dataEntity.getDataEntity().getBoolean("enable") == enable) {
                String errorMessage = enable
                    ? ResManager.loadKDString("配置已启用，不能重复启用。", "ReserveServiceStatusValidator_0", "mpscmm-mscommon-reserve")
                    : ResManager.loadKDString("配置已禁用，不能重复禁用。", "ReserveServiceStatusValidator_1", "mpscmm-mscommon-reserve");
                this.addMessage(dataEntity, errorMessage);
            }
        }
    }
}
