/*
 * An empty final class that declares no fields or methods.
 */
package com.fenvidex.dice3d;

public final class Reserved {
}
