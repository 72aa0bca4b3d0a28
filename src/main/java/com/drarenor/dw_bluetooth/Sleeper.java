package com.drarenor.dw_bluetooth;

/**
 * Pauses the printing thread between chunks, so the printer's buffer can keep up.
 */
public class Sleeper {
  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
