package app.lock.api.response;

import java.io.Serializable;

/**
 * The "org" object of a Membership; no member of it is read.
 */
public class Organization implements Serializable {
}
