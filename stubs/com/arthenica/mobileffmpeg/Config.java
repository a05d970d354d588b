/*
 * Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg, not served): called members only; runs
 * the machine's own ffmpeg program.
 */
package com.arthenica.mobileffmpeg;

/** Return codes of an execution. */
public class Config {
  public static final int RETURN_CODE_SUCCESS = 0;
  public static final int RETURN_CODE_CANCEL = 255;
}
