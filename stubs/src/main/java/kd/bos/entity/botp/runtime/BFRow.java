// Stand-in for the host platform API: a business-flow link from a source row to a target row.
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId sId;
    private final BFRowId id;

    public BFRow(BFRowId sId, BFRowId id) {
        this.sId = sId;
        this.id = id;
    }

    /** The source row. */
    public BFRowId getSId() {
        return sId;
    }

    /** The target row. */
    public BFRowId getId() {
        return id;
    }
}
