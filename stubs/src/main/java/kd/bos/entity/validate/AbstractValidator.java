// Stand-in for the host platform API: a validator of an operation; errors are added per data entity.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private String operateType;
    private ExtendedDataEntity[] dataEntities;
    private final List<String> messages = new ArrayList<>();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    public String getOperateType() {
        return operateType;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /**
     * This stub ignores the entity and keeps only the text, whereas the platform records each
     * error against its entity.
     */
    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(message);
    }

    /** Host side: the operation key and the entities to validate. */
    public void initialize(String operateType, ExtendedDataEntity[] dataEntities) {
        this.operateType = operateType;
        this.dataEntities = dataEntities;
    }

    /** Host side: the errors added by validate. */
    public List<String> getMessages() {
        return messages;
    }
}
