package app.lock.api;

/**
 * The "grantedTo" object of a KeyGrant; no member of it is read.
 */
public class Grantee {
}
