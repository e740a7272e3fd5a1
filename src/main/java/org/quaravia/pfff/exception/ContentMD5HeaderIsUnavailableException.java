package org.quaravia.pfff.exception;

/**
 * Exception thrown when a Content-MD5 Header is expected but is not available
 */
public class ContentMD5HeaderIsUnavailableException extends Exception {
}
