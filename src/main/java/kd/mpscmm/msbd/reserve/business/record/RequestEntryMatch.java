/*
 * Represents one condition comparing a stored source value with a target row value under "=", ">"
 * or "<". An empty operator or an empty or null source value means no condition, so any target
 * matches. BigDecimals compare numerically, other "=" checks use equals, and ">" and "<" compare
 * values parsed as longs.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RequestEntryMatch {
  private static final Log logger = LogFactory.getLog(RequestEntryMatch.class);
  private String compareType = null;
  private Object srcVal = null;
  private String tarKey = null;

  // 空值也需要匹配。默认false
  private boolean emptyMatch = false;

  private RequestEntryMatch(String compareType, Object srcVal, String tarKey) {
    this.compareType = compareType;
    this.srcVal = srcVal;
    this.tarKey = tarKey;
  }

  private RequestEntryMatch(String compareType, Object srcVal, String tarKey, boolean emptyMatch) {
    this.compareType = compareType;
    this.srcVal = srcVal;
    this.tarKey = tarKey;
    this.emptyMatch = emptyMatch;
  }

  public static RequestEntryMatch getInstance(String compareType, Object srcVal, String tarKey) {
    return new RequestEntryMatch(compareType, srcVal, tarKey);
  }

  public static RequestEntryMatch getInstance(
      String compareType, Object srcVal, String tarKey, boolean emptyMatch) {
    return new RequestEntryMatch(compareType, srcVal, tarKey, emptyMatch);
  }

  public boolean match(Object tarVal) {
    // 当设置了空值需要匹配时，tarVal可能为null也可能是""
    if (emptyMatch && "=".equals(compareType)) {
      // srcVal为null时只匹配null
      if (srcVal == null) {
        return tarVal == null;
      } else if (" ".equals(srcVal)) {
        if ("".equals(tarVal)) {
          return true;
        }
      }
    }
    if (compareType == null
        || "".equals(compareType)
        || srcVal == null
        || "".equals(srcVal)) { // 空值即视为不进行匹配
      return true;
    }
    // compareTo ignores scale, so 1.0 equals 1.00. For "=", mixed types use equals, so a Long 5
    // and an Integer 5 do not match.
    if (tarVal instanceof BigDecimal && srcVal instanceof BigDecimal) {
      int compareTo = ((BigDecimal) tarVal).compareTo((BigDecimal) srcVal);
      return compareTo(compareTo);
    } else if ("=".equals(compareType)) {
      return srcVal.equals(tarVal);
    } else {
      // Example: target "12", source 10 and ">" parse to 12 versus 10, which matches. A null or
      // non-numeric value throws, is logged, and counts as a match.
      try {
        if (tarVal instanceof Long && srcVal instanceof Long) {
          return compareTo(Long.compare((Long) tarVal, (Long) srcVal));
        } else {
          return compareTo(Long.compare(Long.parseLong(tarVal.toString()), Long.parseLong(srcVal.toString())));
        }
      } catch (Exception e) {
        logger.error("tarVal:" + tarVal + ", srcVal:" + srcVal + "无法转换为数字类型。" + e.getMessage());
        return true;
      }
    }
  }

  public String getTarKey() {
    return this.tarKey;
  }

  private boolean compareTo(int compareTo) {
    // An unrecognized operator such as ">=" always matches.
    switch (compareType) {
      case ">":
        {
          return (compareTo > 0);
        }
      case "=":
        {
          return (compareTo == 0);
        }
      case "<":
        {
          return (compareTo < 0);
        }
      default:
        {
          return true;
        }
    }
  }
}
