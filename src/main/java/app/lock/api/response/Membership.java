/*
 * Maps one membership: its id, a lock id, a role string, and nested organization, property and
 * room objects, plus BaseResponse's status fields. It implements Serializable, so Java
 * serialization can write it. BaseResponse does not implement it, so the inherited success, error
 * and flag fields are not written and come back as BaseResponse's defaults after reading.
 */
package app.lock.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Membership extends BaseResponse implements Serializable {

  @Expose
  @SerializedName("lockId") private Integer lockId;
  @Expose
  @SerializedName("membershipId") private Integer membershipId;
  /**
   * Any non-null org, property or room must itself be Serializable, or writing a Membership throws
   * NotSerializableException.
   */
  @Expose
  @SerializedName("org") private app.lock.api.response.Organization org;
  @Expose
  @SerializedName("property") private app.lock.api.response.Property property;
  @Expose
  @SerializedName("role") private String role;
  @Expose
  @SerializedName("room") private app.lock.api.response.Room room;

  public Integer getLockId() {
    return lockId;
  }

  public void setLockId(Integer lockId) {
    this.lockId = lockId;
  }

  public Integer getMembershipId() {
    return membershipId;
  }

  public void setMembershipId(Integer membershipId) {
    this.membershipId = membershipId;
  }

  public app.lock.api.response.Organization getOrg() {
    return org;
  }

  public void setOrg(app.lock.api.response.Organization org) {
    this.org = org;
  }

  public app.lock.api.response.Property getProperty() {
    return property;
  }

  public void setProperty(app.lock.api.response.Property property) {
    this.property = property;
  }

  public String getRole() {
    return role;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public app.lock.api.response.Room getRoom() {
    return room;
  }

  public void setRoom(app.lock.api.response.Room room) {
    this.room = room;
  }

}
