package com.calroren.voice.http;

/**
 * Result of one request: the raw body and what was parsed from it.
 */
public class HttpContext<T> {
    public String responseBody;
    public T responseParsed;
}
