/*
 * Thrown when a request can't be built.
 */
package net.rentarex;

public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }
}
