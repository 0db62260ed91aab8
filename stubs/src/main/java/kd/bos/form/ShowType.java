// Stand-in for the host platform API: how a form is shown.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
