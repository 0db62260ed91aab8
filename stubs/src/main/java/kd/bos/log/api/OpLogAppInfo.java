// Stand-in for the host platform API: an application log entry of an operation.
package kd.bos.log.api;

public class OpLogAppInfo extends AppLogInfo {

    private String opKey;

    public String getOpKey() {
        return opKey;
    }

    /**
     * Drops opName; the platform keeps it.
     */
    public void setOpName(String opKey, String opName) {
        this.opKey = opKey;
    }
}
