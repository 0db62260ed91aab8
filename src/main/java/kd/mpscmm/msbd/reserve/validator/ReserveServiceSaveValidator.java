package kd.mpscmm.msbd.reserve.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 预留服务配置保存校验器。
 */
public class ReserveServiceSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        throw new UnsupportedOperationException("Filled by issue #4.");
    }
}
