/*
 * Runtime exception that carries a numeric code together with a string code derived from it, so a
 * caller gets a named category alongside the message.
 */
package cn.raltalin.light.media;

public class AMapException extends RuntimeException {
    private int code;
    private String rnCode;


    /**
     * The code is unboxed when it is stored and switched on, so a null code throws
     * NullPointerException.
     */
    public AMapException(Integer code, String message) {
        super(message);
        this.code = code;
        // Maps known codes to names. For example, 14 gives GPS_WEAK_SIGNAL_ERROR, and an unlisted
        // code such as 5 falls to SYSTEM_ERROR.
        switch (code) {
            case -1:
                this.rnCode = "GET_DISTANCE_ERROR";
                break;
            case 2:
                this.rnCode = "NETWORK_INSTABILITY_ERROR";
                break;
            case 14:
                this.rnCode = "GPS_WEAK_SIGNAL_ERROR";
                break;
            case 23:
                this.rnCode = "NETWORK_ERROR";
                break;
            case 11:
                this.rnCode = "PSEUDO_BASE_STATION_ERROR";
                break;
            case 12:
                this.rnCode = "POSITION_PERMISSION_ERROR";
                break;
            default:
                this.rnCode = "SYSTEM_ERROR";
        }
    }

    public Integer getCode() {
        return this.code;
    }

    /**
     * Only code changes here; rnCode keeps the name the constructor chose.
     */
    public void setCode(Integer code) {
        this.code = code;
    }

    public String getRnCode() {
        return rnCode;
    }
}
