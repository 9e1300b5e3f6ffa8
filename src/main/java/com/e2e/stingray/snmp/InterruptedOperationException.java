package com.e2e.stingray.snmp;

/**
 * Thrown when an SNMP operation is interrupted.
 */
public class InterruptedOperationException extends RuntimeException {

  /**
   * Unchecked, so it can propagate out of ActiveMap.get, whose signature cannot declare checked
   * exceptions.
   */
  private static final long serialVersionUID = 2264827196002314732L;

  public InterruptedOperationException() {
  }

  /**
   * @param message
   * @param cause
   */
  public InterruptedOperationException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * @param message
   */
  public InterruptedOperationException(final String message) {
    super(message);
  }

  /**
   * @param cause
   */
  public InterruptedOperationException(final Throwable cause) {
    super(cause);
  }

}
