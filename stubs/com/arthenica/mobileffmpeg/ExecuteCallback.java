/*
 * Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg, not served): called members only; runs
 * the machine's own ffmpeg program.
 */
package com.arthenica.mobileffmpeg;

/** Told when an execution ends. */
public interface ExecuteCallback {
  void apply(long executionId, int returnCode);
}
