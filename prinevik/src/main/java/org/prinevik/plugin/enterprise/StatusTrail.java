/*
 * Declares StatusTrail, an empty class that adds no fields or methods.
 */
package org.prinevik.plugin.enterprise;

public class StatusTrail {}
