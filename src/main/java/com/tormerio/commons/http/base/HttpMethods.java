/*
 * Lists the request methods HttpRequest supports; each name is sent as the HTTP method.
 */
package com.tormerio.commons.http.base;

public class HttpMethods {
    public enum Method {
        GET, POST
    }
}
