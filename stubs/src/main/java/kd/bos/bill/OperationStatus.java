// Stand-in for the host platform API: the status a bill form opens in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
