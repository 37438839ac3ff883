// Stand-in for PRDownloader's error: a message; a server error is a non-2xx answer, else the connection or file failed.
package com.downloader;

public class Error {
    private final String message;
    private final boolean serverError;

    Error(String message, boolean serverError) {
        this.message = message;
        this.serverError = serverError;
    }

    public String getMessage() { return message; }
    public boolean isServerError() { return serverError; }
    public boolean isConnectionError() { return !serverError; }
    @Override public String toString() { return (serverError ? "server error: " : "connection error: ") + message; }
}
