package com.mivotor.assist.sdk.core.exceptions;

/**
 * Thrown when a document is shared with a content type the SDK cannot show
 * (anything but {@code image/*}, {@code application/pdf} or {@code url}).
 */
public class AssistInvalidContentTypeException extends AssistException
{
    private static final long serialVersionUID = 3419768026311475122L;

    private final String contentType;

    public AssistInvalidContentTypeException(String message, String contentType)
    {
        super(message);
        this.contentType = contentType;
    }

    /**
     * @return the rejected content type
     */
    public String getContentType()
    {
        return contentType;
    }
}
