package com.minolin.app;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class CustomException extends Exception
{
    //Parameterless Constructor
    public CustomException() {}

    //Constructor that accepts a message
    public CustomException(String message) {
        super(message);
    }
}
