package com.valbevan.paperlesseventcheckingin.Utils;

/**
 * Outcome of a file or import/export step: whether it failed, and its message.
 */
public class ProcessingResult {

    private boolean hasError;
    private String errorMessage;

    public boolean hasError() { return hasError; }

    public void setHasError(boolean hasError) { this.hasError = hasError; }

    public String getErrorMessage() { return errorMessage; }

    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
}
