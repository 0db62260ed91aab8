/*
 * A scheduled task that purges aged rows from four reserve-related entities: the operation log,
 * reserve records, release records and reserve transactions. The task reads its retention and
 * batch-size settings from the parameter map and derives one cutoff date from them. The same
 * cutoff and batch size are passed to each clean method in turn. Each clean method builds its own
 * filters and calls batchDeleteByFilters repeatedly until a round finds nothing left. Each clean
 * method also catches its own exceptions, so a failure in one table is logged and the later tables
 * are still processed.
 */
package kd.mpscmm.msbd.reserve.mservice;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 定时清理预占数据表<br>
 * 1、清理预占操作日志表<br>
 * 2、清理预占记录表<br>
 * 3、清理释放记录表<br>
 * 4、清理预占事务表<br>
 *
 */
public class ReserveDataCleanTask extends AbstractTask {

	/**
	 * Shared by every method of the task; each message is prefixed with the class name so the
	 * task's lines can be found in a shared log.
	 */
	private static final Log logger = LogFactory.getLog(ReserveDataCleanTask.class);

	/**
	 * 最小保留月数，低于此值会强制使用此值
	 */
	private static final int MIN_RETAIN_MONTHS = 6;

	/**
	 * 默认保留月数
	 */
	private static final int DEFAULT_RETAIN_MONTHS = 12;

	/**
	 * 默认批量删除大小
	 */
	private static final int DEFAULT_BATCH_SIZE = 1000;

	/**
	 * Parameters are parsed before the trace span opens, and parsing never throws, because bad
	 * values fall back to defaults. The four clean steps run in a fixed order, and none of them
	 * propagates an exception.
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// 获取批量大小和保留月数参数
		int batchSize = parseBatchSize(map);
		// Examples of the parsed value: "24" gives 24, "3" is raised to 6, "abc" or a missing key
		// gives 12.
		int retainMonths = parseRetainMonths(map);
		logger.info("ReserveDataCleanTask begin==== retainMonths={}, batchSize={}", retainMonths, batchSize);

		// The try-with-resources block closes the outer span only after all four clean steps have
		// returned.
		try (TraceSpan span = Tracer.create("ReserveDataCleanTask", "execute")) {
			// 计算过期时间
			Date expireDate = getExpireDate(retainMonths);
			// All four steps use this one cutoff, so a run deletes against a single consistent
			// boundary even if it spans midnight.
			logger.info("ReserveDataCleanTask expireDate={}", expireDate);

			// 清理预占操作日志
			cleanReserveOpLog(expireDate, batchSize);

			// 清理预占记录
			cleanReserveRecord(expireDate, batchSize);

			// 清理释放记录
			cleanReleaseRecord(expireDate, batchSize);

			// 清理预占事务
			cleanReserveTrans(expireDate, batchSize);
		}

		logger.info("ReserveDataCleanTask end====");
	}

	/**
	 * 解析保留月数参数，未配置或配置无效则使用默认值，小于最小值则使用最小值
	 */
	private int parseRetainMonths(Map<String, Object> map) {
		// A key that is present but mapped to null becomes the text "null" through String.valueOf.
		// That text fails parseInt, so the default is used. Decimal text such as "12.0" also fails
		// parsing and falls back to the default.
		if (map != null && map.containsKey("retainMonths")) {
			try {
				int val = Integer.parseInt(String.valueOf(map.get("retainMonths")));
				// The minimum is inclusive: 6 is accepted as given, while 5 or any negative value
				// is replaced by 6 with a warning.
				if (val >= MIN_RETAIN_MONTHS) {
					return val;
				}
				logger.warn("ReserveDataCleanTask retainMonths={} is less than min {}, use min value", val, MIN_RETAIN_MONTHS);
				return MIN_RETAIN_MONTHS;
			}
			catch (NumberFormatException e) {
				logger.warn("ReserveDataCleanTask retainMonths param invalid, use default {}", DEFAULT_RETAIN_MONTHS);
			}
		}
		return DEFAULT_RETAIN_MONTHS;
	}

	private int parseBatchSize(Map<String, Object> map) {
		if (map != null && map.containsKey("batchSize")) {
			try {
				// Zero or a negative number is rejected and replaced by 1000. Any positive value
				// is used as the per-query row limit.
				int val = Integer.parseInt(String.valueOf(map.get("batchSize")));
				if (val > 0) {
					return val;
				}
				logger.warn("ReserveDataCleanTask batchSize={} is invalid, use default {}", val, DEFAULT_BATCH_SIZE);
			}
			catch (NumberFormatException e) {
				logger.warn("ReserveDataCleanTask batchSize param invalid, use default {}", DEFAULT_BATCH_SIZE);
			}
		}
		return DEFAULT_BATCH_SIZE;
	}

	/**
	 * 根据保留月数计算过期时间（过期时间之前的数据将被删除）
	 */
	private Date getExpireDate(int retainMonths) {
		// Calendar.add clamps to the last valid day. For example, a run on the 31st that moves
		// back into a 30-day month lands on the 30th.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.MONTH, -retainMonths);
		// 设置为当天的开始时间
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * 清理预占操作日志表 <br>
	 */
	private void cleanReserveOpLog(Date expireDate, int batchSize) {
		// Each clean method opens its own child span, so the time spent on each table can be seen
		// separately in the trace.
		try (TraceSpan span = Tracer.create("ReserveDataCleanTask", "cleanReserveOpLog")) {
			logger.info("ReserveDataCleanTask cleanReserveOpLog start, expireDate={}", expireDate);
			int total = 0;
			// 条件：创建日期早于过期时间
			QFilter[] filters = new QFilter[] { //
					new QFilter("createdate", QCP.less_than, expireDate) //
			};
			// 循环批量删除，直到无数据可删
			int affected;
			// Deleted rows no longer match the filter, so each pass picks up the next rows. The
			// loop stops on the first pass that returns zero keys.
			do {
				affected = batchDeleteByFilters("msmod_reserve_oplog", filters, batchSize);
				total += affected;
				if (affected > 0) {
					logger.info("ReserveDataCleanTask cleanReserveOpLog batch deleted {} rows, total={}",
							affected, total);
				}
			} while (affected > 0);
			logger.info("ReserveDataCleanTask cleanReserveOpLog done, total deleted={}", total);
		}
		catch (Exception e) {
			logger.error("ReserveDataCleanTask cleanReserveOpLog error", e);
		}
	}

	/**
	 * 清理预占记录表 <br>
	 * 删除条件：建档信息为过期日期之前的，且基本数量，数量，辅助数量为0的
	 */
	private void cleanReserveRecord(Date expireDate, int batchSize) {
		// This entity's date field is create_date, while the operation log and the transaction
		// entity use createdate. Each filter must use the field name of its own entity.
		try (TraceSpan span = Tracer.create("ReserveDataCleanTask", "cleanReserveRecord")) {
			logger.info("ReserveDataCleanTask cleanReserveRecord start, expireDate={}", expireDate);
			int total = 0;
			// 条件：创建日期早于过期时间，且数量均为0
			QFilter[] filters = new QFilter[] { //
					new QFilter("create_date", QCP.less_than, expireDate), // 建档信息-创建日期
					new QFilter("base_qty", QCP.equals, 0), // 基本数量
					new QFilter("qty", QCP.equals, 0), // 数量
					new QFilter("qty2nd", QCP.equals, 0)// 辅助数量
			};
			int affected;
			do {
				// A record that is old but still holds any non-zero quantity never matches, so it
				// is kept no matter how old it is.
				affected = batchDeleteByFilters("msmod_reserve_record", filters, batchSize);
				total += affected;
				if (affected > 0) {
					logger.info("ReserveDataCleanTask cleanReserveRecord batch deleted {} rows, total={}",
							affected, total);
				}
			} while (affected > 0);
			logger.info("ReserveDataCleanTask cleanReserveRecord done, total deleted={}", total);
		}
		catch (Exception e) {
			logger.error("ReserveDataCleanTask cleanReserveRecord error", e);
		}
	}

	/**
	 * 清理释放记录表 <br>
	 * 删除条件：创建日期为过期时间之前的
	 */
	private void cleanReleaseRecord(Date expireDate, int batchSize) {
		// Release records are filtered only by age, with no quantity condition.
		try (TraceSpan span = Tracer.create("ReserveDataCleanTask", "cleanReleaseRecord")) {
			logger.info("ReserveDataCleanTask cleanReleaseRecord start, expireDate={}", expireDate);
			int total = 0;
			// 条件：创建日期早于过期时间
			QFilter[] filters = new QFilter[] { //
					new QFilter("create_date", QCP.less_than, expireDate) //
			};
			int affected;
			do {
				affected = batchDeleteByFilters("msmod_release_record", filters, batchSize);
				total += affected;
				if (affected > 0) {
					logger.info("ReserveDataCleanTask cleanReleaseRecord batch deleted {} rows, total={}",
							affected, total);
				}
			} while (affected > 0);
			logger.info("ReserveDataCleanTask cleanReleaseRecord done, total deleted={}", total);
		}
		catch (Exception e) {
			logger.error("ReserveDataCleanTask cleanReleaseRecord error", e);
		}
	}

	/**
	 * 清理预占事务表 <br>
	 * 删除条件：创建日期为过期时间之前的
	 */
	private void cleanReserveTrans(Date expireDate, int batchSize) {
		// Reserve transactions are cleaned last and filtered only by createdate.
		try (TraceSpan span = Tracer.create("ReserveDataCleanTask", "cleanReserveTrans")) {
			logger.info("ReserveDataCleanTask cleanReserveTrans start, expireDate={}", expireDate);
			int total = 0;
			// 条件：创建日期早于过期时间
			QFilter[] filters = new QFilter[] { //
					new QFilter("createdate", QCP.less_than, expireDate) //
			};
			int affected;
			do {
				affected = batchDeleteByFilters("msmod_reservetrans", filters, batchSize);
				total += affected;
				if (affected > 0) {
					logger.info("ReserveDataCleanTask cleanReserveTrans batch deleted {} rows, total={}",
							affected, total);
				}
			} while (affected > 0);
			logger.info("ReserveDataCleanTask cleanReserveTrans done, total deleted={}", total);
		}
		catch (Exception e) {
			logger.error("ReserveDataCleanTask cleanReserveTrans error", e);
		}
	}

	/**
	 * 分批通过QFilter条件删除数据
	 */
	private int batchDeleteByFilters(String entityName, QFilter[] filters, int batchSize) {
		// 查询符合条件的前 batchSize 条数据
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, batchSize);
		// The query has no ordering and returns at most batchSize primary keys. A null or empty
		// result is reported as 0, which is what ends the caller's loop.
		if (ids == null || ids.isEmpty()) {
			return 0;
		}
		// 执行删除
		DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(entityName), ids.toArray());
		// 返回本次删除的数量，便于外层判断是否还有剩余数据
		return ids.size();
	}

}
