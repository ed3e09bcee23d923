package app.lock.api;

/**
 * The "grantedBy" object of a KeyGrant; no member of it is read.
 */
public class Granter {
}
