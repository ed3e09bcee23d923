package app.lock.api.response;

import java.io.Serializable;

/**
 * The "property" object of a Membership; no member of it is read.
 */
public class Property implements Serializable {
}
