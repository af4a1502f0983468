package com.mivotor.assist.sdk.core.exceptions;

/**
 * Thrown when an operation requires a Cobrowse session
 * but no Cobrowse session is in progress.
 * 
 */
public class AssistNotInCobrowseException extends AssistException
{
    private static final long serialVersionUID = -5298560617296353394L;

    /**
     * Public, unlike the base constructors, so code outside this package can throw it.
     */
    public AssistNotInCobrowseException(String message)
    {
        super(message);
    }
}
