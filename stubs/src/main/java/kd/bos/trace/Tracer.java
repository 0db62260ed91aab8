// Stand-in for the host platform API: opens tracing spans (no tracing backend here).
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
