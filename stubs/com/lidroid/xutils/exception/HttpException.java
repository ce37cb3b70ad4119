// Small replacement of xUtils 2 (not served by any registry here): a failed HTTP exchange.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }
}
