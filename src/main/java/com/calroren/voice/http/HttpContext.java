package com.calroren.voice.http;

/**
 * Result of one request: what was parsed from its body.
 */
public class HttpContext<T> {
    public T responseParsed;
}
