package kd.mpscmm.msbd.reserve.business.datasource;

/**
 * 默认数据读取器，其类名用作查询的算法标识。
 */
public class DefaultDataReader {
}
