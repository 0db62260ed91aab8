// Stand-in for the host platform API: a scope for data sets; nothing to free in memory.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    /**
     * Does nothing in this stub, while in the platform closing the context releases the data sets
     * created within it.
     */
    @Override
    public void close() {
    }
}
