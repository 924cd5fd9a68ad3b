/*
 * Carries the outcome of one billing operation, and its message always ends with the numeric
 * response.
 */
package fi.quadatro.seecloud.billing;

// The outcome of a billing operation: Play's response code (0 is success) or one of IabHelper's own
// negative codes, and a message for the user.
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // For example, IabResult(-1003, "Signature verification failed") gives the message
        // "Signature verification failed (response: -1003)".
        this.message = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only 0 counts as success. Every other Play code and every helper code is a failure.
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
