/*
 * SNMP4J timeout model whose wait grows linearly with each attempt and reaches the full target
 * timeout on the last one.
 */
package com.e2e.stingray.snmp;

import org.snmp4j.TimeoutModel;

public class ProgressiveSnmpTimeoutModel implements TimeoutModel {

  public static final ProgressiveSnmpTimeoutModel INSTANCE = new ProgressiveSnmpTimeoutModel();

  private ProgressiveSnmpTimeoutModel() {
  }

  public static ProgressiveSnmpTimeoutModel instance() {
    return INSTANCE;
  }

  @Override
  public long getRetryTimeout(final int retryCount, final int totalNumberOfRetries, final long targetTimeout) {
    // Attempt n of r retries waits (n+1)/(r+1) of the target; with 2 retries and 3000 ms that
    // gives 1000, 2000, then 3000 ms.
    return (long) ((double) (retryCount + 1) / (totalNumberOfRetries + 1) * targetTimeout);
  }

  @Override
  public long getRequestTimeout(final int totalNumberOfRetries, final long targetTimeout) {
    // Sums the wait of every attempt, so the example above totals 6000 ms.
    long timeout = 0;
    for (int i = 0; i <= totalNumberOfRetries; i++) {
      timeout += getRetryTimeout(i, totalNumberOfRetries, targetTimeout);
    }
    return timeout;
  }

}
