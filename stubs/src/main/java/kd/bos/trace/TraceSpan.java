// Stand-in for the host platform API: a tracing span; closing it ends the span.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    /**
     * The body is empty in this stub, so closing ends nothing, unlike the platform's span, which
     * is finished on close.
     */
    @Override
    public void close() {
    }
}
