// Stand-in for the host platform API: runs an operation (validators, then the save, then the plug-in's after-event).
package kd.bos.servicehelper.operation;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;

public class OperationServiceHelper {

    /**
     * Host side: runs "save", "enable" or "disable" on the data entities. The validators run in the order added,
     * up to the first that refuses (a later one may rely on what an earlier one checks); when none refuses, enable
     * and disable set the entities' {@code enable}, the entities are saved and the plug-in's after-event is called.
     * Each operation is a new request: the thread cache starts empty.
     */
    public static OperationResult executeOperate(String operationKey, AbstractOperationServicePlugIn plugIn,
        DynamicObject[] dataEntities) {
        ThreadCache.clear();
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        plugIn.onAddValidators(args);
        ExtendedDataEntity[] entities = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < entities.length; i++) {
            entities[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        OperationResult result = new OperationResult();
        for (AbstractValidator validator : args.getValidators()) {
            validator.initialize(operationKey, entities);
            validator.validate();
            if (!validator.getMessages().isEmpty()) {
                result.setSuccess(false);
                result.setMessage(String.join("\n", validator.getMessages()));
                return result;
            }
        }
        if (!"save".equals(operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                dataEntity.set("enable", "enable".equals(operationKey));
            }
        }
        SaveServiceHelper.save(dataEntities);
        plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities));
        return result;
    }
}
