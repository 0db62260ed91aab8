// Stand-in for the host platform API: an application log entry.
package kd.bos.log.api;

public class AppLogInfo {

    private String bizAppID;
    private String keyWord;

    /**
     * Drops the description, as setBizObjID drops its argument; the platform's log entry keeps
     * both.
     */
    public void setOpDescription(String opDescription) {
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

    public void setBizObjID(String bizObjID) {
    }
}
