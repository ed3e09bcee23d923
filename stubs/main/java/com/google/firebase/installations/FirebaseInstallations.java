package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Installations, a cloud service that can't be had here: one installation
 * id, made at random once per process, handed out through a completed Task.
 */
public class FirebaseInstallations {

    private static FirebaseInstallations instance;

    private final String id = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    public Task<String> getId() {
        return Tasks.forResult(id);
    }
}
