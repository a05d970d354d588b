/*
 * Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg, not served): called members only; runs
 * the machine's own ffmpeg program.
 */
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** Runs ffmpeg commands. */
public class FFmpeg {
  private static final AtomicLong EXECUTION_IDS = new AtomicLong(3000);

  /**
   * Runs ffmpeg with the command's space-separated arguments on a background thread and calls
   * back with its exit code.
   */
  public static long executeAsync(String command, ExecuteCallback callback) {
    long executionId = EXECUTION_IDS.incrementAndGet();
    List<String> arguments = new ArrayList<>();
    arguments.add("ffmpeg");
    arguments.addAll(Arrays.asList(command.trim().split(" +")));
    new Thread(() -> {
      int returnCode;
      try {
        Process process = new ProcessBuilder(arguments)
            .redirectInput(new File("/dev/null"))
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start();
        returnCode = process.waitFor();
      } catch (IOException e) {
        returnCode = 1;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        returnCode = Config.RETURN_CODE_CANCEL;
      }
      callback.apply(executionId, returnCode);
    }, "ffmpeg-" + executionId).start();
    return executionId;
  }
}
