package app.lock;

/**
 * Thrown when a decrypted frame from a lock does not carry valid padding.
 */
class InvalidDataException extends RuntimeException {
}
