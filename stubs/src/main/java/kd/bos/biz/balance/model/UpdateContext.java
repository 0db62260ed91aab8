// Stand-in for the host platform API: the bill whose posting updates a balance.
package kd.bos.biz.balance.model;

public class UpdateContext {

    private final String entityNumber;

    public UpdateContext(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
