/*
 * Stores the user's tokens, names, phone number and ids in a private SharedPreferences file named
 * SmartLockPreferences. Getters return an empty string or 0 when a key is missing. Setters share
 * one editor and commit synchronously, while clear empties the whole file with apply.
 */
package services.singularity.smartlock.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    Context context;
    SharedPreferences sharedPreferences;
    /**
     * Every setter shares this editor; each put is committed at once, so edits from one call never
     * wait on another.
     */
    SharedPreferences.Editor editor;

    public PreferenceStore(Context ctx) {
        this.context = ctx;
        this.sharedPreferences = this.context.getSharedPreferences("SmartLockPreferences", Context.MODE_PRIVATE);
        editor = this.sharedPreferences.edit();
    }

    public void clear() {
        // A fresh editor is taken before clearing, and later setters keep using it.
        editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    public String getAccessToken() {
        // The explicit contains check means a missing token reads as an empty string.
        if (sharedPreferences.contains("AT")) {
            return sharedPreferences.getString("AT", "");
        }
        return "";
    }

    public String getFirstName() {
        if (sharedPreferences.contains("firstName")) {
            return sharedPreferences.getString("firstName", "");
        }
        return "";
    }

    public String getLastName() {
        if (sharedPreferences.contains("lastName")) {
            return sharedPreferences.getString("lastName", "");
        }
        return "";
    }

    public String getMobileNo() {
        if (sharedPreferences.contains("mobileNo")) {
            return sharedPreferences.getString("mobileNo", "");
        }
        return "";
    }

    public String getRefreshToken() {
        if (sharedPreferences.contains("RT")) {
            return sharedPreferences.getString("RT", "");
        }
        return "";
    }

    public String getUniqueId() {
        if (sharedPreferences.contains("uniqueID")) {
            // The key was just checked, so the stored value is returned; a missing key gives an
            // empty string.
            return sharedPreferences.getString("uniqueID", "ANDROID_INIT_" + getMobileNo());
        }
        return "";
    }

    public int getUserId() {
        if (sharedPreferences.contains("userId")) {
            // A missing id reads as 0, so a stored 0 cannot be told apart from no id; hasUserId
            // uses -1 to make that distinction.
            return sharedPreferences.getInt("userId", 0);
        }
        return 0;
    }

    public boolean hasUserId() {
        // -1 marks an absent id, so a stored -1 also counts as having no id.
        return sharedPreferences.getInt("userId", -1) != -1;
    }

    public void setAccessToken(String token) {
        editor.putString("AT", token);
        // commit blocks until the value is written, unlike the apply used by clear.
        editor.commit();
    }

    public void setFirstName(String str) {
        editor.putString("firstName", str);
        editor.commit();
    }

    public void setLastName(String str) {
        editor.putString("lastName", str);
        editor.commit();
    }

    public void setMobileNo(String str) {
        editor.putString("mobileNo", str);
        editor.commit();
    }

    public void setPlatformUid(int i) {
        // This is kept under its own key, separate from userId and uniqueID.
        editor.putInt("platformUID", i);
        editor.commit();
    }

    public void setRefreshToken(String token) {
        editor.putString("RT", token);
        editor.commit();
    }

    public void setUniqueId(String str) {
        // The key is spelled uniqueID, which is the same key getUniqueId reads back.
        editor.putString("uniqueID", str);
        editor.commit();
    }

    public void setUserId(int userId) {
        editor.putInt("userId", userId);
        editor.commit();
    }
}
