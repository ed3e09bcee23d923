/*
 * Inherits only onComplete; unlike most of its siblings, it has no onResult.
 */
package app.listeners;

public interface ConnectListener extends CompleteListener {
}
