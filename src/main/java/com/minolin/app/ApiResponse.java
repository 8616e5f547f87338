/*
 * Holds one API reply as JSON text, an error message and raw bytes.
 */
package com.minolin.app;

public class ApiResponse {
    public String json = "";
    public String errorMessage = "";
    byte[] data;

    ApiResponse() {
    }
}
