// Stand-in for the host platform API: a button; a click goes to beforeClick and, unless cancelled, to click.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Button extends Control {

    private final List<ClickListener> listeners = new ArrayList<>();

    public Button(String key) {
        super(key);
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    /** Host side: the user clicks the button, a new request (the thread cache starts empty). */
    public void click() {
        ThreadCache.clear();
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : listeners) {
            listener.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener listener : listeners) {
                listener.click(new EventObject(this));
            }
        }
    }
}
