// Stand-in for the host platform API: the kind of a data set join.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
