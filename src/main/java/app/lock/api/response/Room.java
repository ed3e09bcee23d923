package app.lock.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "room" object of a Membership; HomeActivity shows its name.
 */
public class Room implements Serializable {

  @Expose
  @SerializedName("name") private String name;

  public String getName() {
    return name;
  }
}
