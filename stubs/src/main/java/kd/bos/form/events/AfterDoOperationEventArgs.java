// Stand-in for the host platform API: the event after a form operation ran.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {

    public AfterDoOperationEventArgs(Object operate) {
        super(operate);
    }
}
