/*
 * Immutable holder of the six counts of one login-stats row, filled by
 * ConnectionStatsDb.fromCursor in the column order fail, total, fast, medium, slow, extra.
 */
package cn.jpush.android.data;

/** One row of the login stats: counts of failed, all, fast, medium and slow logins. */
public class ConnectionStat {
  private final int failCount;
  private final int totalCount;
  private final int fastCount;
  private final int mediumCount;
  private final int slowCount;
  private final int extraCount;

  /**
   * Arguments follow the order of the count columns in ConnectionStatsDb, so a swapped pair lands
   * in the wrong column without any error.
   */
  public ConnectionStat(int failCount, int totalCount, int fastCount, int mediumCount, int slowCount, int extraCount) {
    this.failCount = failCount;
    this.totalCount = totalCount;
    this.fastCount = fastCount;
    this.mediumCount = mediumCount;
    this.slowCount = slowCount;
    this.extraCount = extraCount;
  }

  public int getFailCount() { return failCount; }

  public int getTotalCount() { return totalCount; }

  public int getFastCount() { return fastCount; }

  public int getMediumCount() { return mediumCount; }

  public int getSlowCount() { return slowCount; }

  public int getExtraCount() { return extraCount; }
}
