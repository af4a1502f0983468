package com.mivotor.assist.sdk.core.exceptions;

/**
 * General {@link Exception} thrown by the SDK.
 * Use {@link #getMessage()} to retrieve a specified failure description.
 * See specific subclasses for more information.
 * 
 */
public class AssistException extends Exception
{
    /**
     * Constructors are package-private, so only subclasses in this package can create this
     * exception.
     */
    AssistException(String s)
    {
        super(s);
    }

    AssistException()
    {
        super();
    }

    AssistException(String message, Throwable cause)
    {
        super(message, cause);
    }

    AssistException(Throwable cause)
    {
        super(cause);
    }

}
