package kd.mpscmm.msbd.reserve.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 预留服务配置启用、禁用校验器。
 */
public class ReserveServiceStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        throw new UnsupportedOperationException("Filled by issue #4.");
    }
}
