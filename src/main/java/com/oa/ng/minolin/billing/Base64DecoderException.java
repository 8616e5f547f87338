/*
 * Checked exception with an optional detail message and no other state.
 */
package com.oa.ng.minolin.billing;

public class Base64DecoderException extends Exception {
    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }
}
