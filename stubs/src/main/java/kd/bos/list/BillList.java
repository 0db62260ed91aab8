// Stand-in for the host platform API: the list control showing an entity's rows.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {

    private final String billFormId;
    private int refreshCount;

    public BillList(String key, String billFormId) {
        super(key);
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /**
     * Only counts the call here; the platform list reloads its rows.
     */
    public void refresh() {
        refreshCount++;
    }

    /** Host side: how often the list was refreshed. */
    public int getRefreshCount() {
        return refreshCount;
    }
}
