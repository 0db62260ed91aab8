// Stand-in for the host platform API: an open form with its model, controls and plug-ins; it records what the plug-ins did.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class FormView implements IFormView {

    protected final List<AbstractFormPlugin> plugins;
    private final FormShowParameter parameter;
    private final DataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    /**
     * Host side: opens the form (a list: its entity) of the parameter with the plug-ins, which hear registerListener
     * and then afterCreateNewData. Opening it is a new request, so the thread cache starts empty.
     */
    public FormView(FormShowParameter parameter, AbstractFormPlugin... plugins) {
        ThreadCache.clear();
        this.parameter = parameter;
        this.plugins = Arrays.asList(plugins);
        this.model = new DataModel(parameter instanceof ListShowParameter
            ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId(), this.plugins);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(this);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterCreateNewData(new EventObject(this));
        }
    }

    /** Any key other than the ones a subclass knows is a button. */
    protected Control newControl(String key) {
        return new Button(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::newControl);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void showTipNotification(String msg) {
        notifications.add("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        notifications.add("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        notifications.add("success: " + msg);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // This stub only records the parameter, so no form opens and none of its plug-ins run,
        // whereas the platform's view opens the form.
        shownForms.add(parameter);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** The plug-ins hear beforeClosed; the plug-in of the parameter's CloseCallBack gets the returned data. */
    @Override
    public void close() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeClosed(new BeforeClosedEvent(this));
        }
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin())
                .closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        }
    }

    /** Host side: the notifications shown, each as "tip: ", "error: " or "success: " and the text. */
    public List<String> getNotifications() {
        return notifications;
    }

    /** Host side: the parameters of the forms shown. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Host side: whether the form was closed. */
    public boolean isClosed() {
        return closed;
    }
}
