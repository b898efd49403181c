package co.brivalix.analytics;

public enum EAnalyticsResponseCode {
    OK,
    OK_REFRESH,
    OK_REFRESH_RESEND,
    INVALID_RESPONSE;

    private EAnalyticsResponseCode() {
    }

    /**
     * Maps 200, 201 and 202 to the three OK codes. Every other status, including 204, becomes
     * INVALID_RESPONSE; the result is never null.
     */
    public static EAnalyticsResponseCode FromInt(int httpStatusCode) {
        EAnalyticsResponseCode returnVal = null;
        switch(httpStatusCode) {
            case 200:
                returnVal = OK;
                break;
            case 201:
                returnVal = OK_REFRESH;
                break;
            case 202:
                returnVal = OK_REFRESH_RESEND;
                break;
            default:
                returnVal = INVALID_RESPONSE;
        }

        return returnVal;
    }
}
