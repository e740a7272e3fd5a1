package org.quaravia.pfff.exception;

/**
 * An exception which represents a specific object cannot be found.
 */
class ObjectNotFoundException extends Exception {
}
