/* Stand-in for the Play billing helper's result (not rebuilt here). */
package net.quavavo.bookshelf.ble.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public String getMessage() {
        return message;
    }
}
