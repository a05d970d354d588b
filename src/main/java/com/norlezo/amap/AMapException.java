/*
 * A runtime exception that carries a numeric error code, either from AMap or -1 for local
 * failures, and a named code picked from it once in the constructor. The activity returns it to
 * the caller as a Serializable extra in result intents.
 */
package com.norlezo.amap;

public class AMapException extends RuntimeException {
  private int code;
  private String rnCode;
  public AMapException(Integer code, String msg) {
    super(msg);
    // The Integer is unboxed here, so passing null throws NullPointerException.
    this.code = code;
    // Map the numeric error code to a named error code for the caller
    switch (this.code) {
      case -1:
        rnCode = "GET_DISTANCE_ERROR";
        break;
      case 11:
        rnCode = "PSEUDO_BASE_STATION_ERROR";
        break;
      case 12:
        rnCode = "POSITION_PERMISSION_ERROR";
        break;
      case 14:
        rnCode = "GPS_WEAK_SIGNAL_ERROR";
        break;
      case 2:
        rnCode = "NETWORK_INSTABILITY_ERROR";
        break;
      case 23:
        rnCode = "NETWORK_ERROR";
        break;
      // Any code not listed, such as 3, becomes SYSTEM_ERROR.
      default:
        rnCode = "SYSTEM_ERROR";
    }
  }

  public Integer getCode() {
    return code;
  }

  /**
   * Only the numeric code changes; rnCode keeps the value chosen in the constructor.
   */
  public void setCode(Integer code) {
    this.code = code;
  }

  public String getRnCode() {
    return rnCode;
  }
}
