package org.prinevik.directory.idp.exception;

/**
 * Exception thrown when attempting to unlink the default Identity Provider.
 */
public class IdpUnlinkDefaultException extends Exception {
}
