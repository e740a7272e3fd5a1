package org.quaravia.pfff.exception;

/**
 * If a Last-Modified header is expected but not available, use this exception to signify this
 */
public class LastModifiedUnavailableException extends Exception {
}
