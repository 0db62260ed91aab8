// Stand-in for the host platform API: the arguments of a hyperlink click (the stand-in has no default navigation to cancel).
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private final HyperLinkClickEvent event;

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        this.event = event;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event;
    }

    public void setCancel(boolean cancel) {
    }
}
