/*
 * Outcome of an analytics post, derived from the HTTP status code the server returned.
 */
package co.brivalix.analytics;

import java.net.HttpURLConnection;

public enum EAnalyticsResponseCode {
    OK,
    OK_REFRESH,
    OK_REFRESH_RESEND,
    INVALID_RESPONSE;

    private EAnalyticsResponseCode() {
    }

    /**
     * Maps 200 to OK, 201 to OK_REFRESH and 202 to OK_REFRESH_RESEND. Every other code, e.g. 204
     * or 500, becomes INVALID_RESPONSE, so null is never returned.
     */
    public static EAnalyticsResponseCode FromInt(int httpStatusCode) {
        EAnalyticsResponseCode returnVal = null;
        switch(httpStatusCode) {
            case HttpURLConnection.HTTP_OK:
                returnVal = OK;
                break;
            case HttpURLConnection.HTTP_CREATED:
                returnVal = OK_REFRESH;
                break;
            case HttpURLConnection.HTTP_ACCEPTED:
                returnVal = OK_REFRESH_RESEND;
                break;
            default:
                returnVal = INVALID_RESPONSE;
        }

        return returnVal;
    }
}
