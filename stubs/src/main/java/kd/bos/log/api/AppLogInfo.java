// Stand-in for the host platform API: an application log entry.
package kd.bos.log.api;

public class AppLogInfo {

    private String opName;
    private String opDescription;
    private String bizAppID;
    private String keyWord;
    private String bizObjID;

    public String getOpName() {
        return opName;
    }

    protected void setOpNameText(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }
}
