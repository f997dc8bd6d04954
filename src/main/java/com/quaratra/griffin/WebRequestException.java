/*
 * Checked failure of WebRequester.request that keeps the I/O cause.
 */
package com.quaratra.griffin;

public class WebRequestException extends Exception {

    public WebRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
