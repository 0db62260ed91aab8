// Stand-in for the host platform API: the arguments of the filter panel set-up.
package kd.bos.form.events;

public class FilterContainerInitArgs {

    private final FilterContainerInitEvent event = new FilterContainerInitEvent();

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }
}
