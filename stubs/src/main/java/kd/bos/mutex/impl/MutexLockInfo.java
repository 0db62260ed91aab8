// Stand-in for the host platform API: a request for a data lock of an entity operation.
package kd.bos.mutex.impl;

public class MutexLockInfo {

    private final String dataId;
    private final String entity;
    private final String operation;

    /**
     * Keeps only dataId, entity and operation; the platform keeps every argument.
     */
    public MutexLockInfo(String dataId, String lockId, String group, String entity, String operation,
        boolean isStrict, Object option) {
        this.dataId = dataId;
        this.entity = entity;
        this.operation = operation;
    }

    public String getDataId() {
        return dataId;
    }

    public String getEntity() {
        return entity;
    }

    public String getOperation() {
        return operation;
    }
}
