/*
 * Reads a serialized list of Membership entries from the launching intent and shows each entry's
 * room name in a plain text list.
 */
package services.singularity.smartlock.view;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.lock.api.response.Membership;
import services.singularity.smartlock.R;

/**
 * Lists the rooms that StartActivity hands over, one row per room.
 */
public class HomeActivity extends BaseLockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        Bundle bundle = getIntent().getBundleExtra("room_list_bundle");

        // Unchecked cast, so the bundle must hold a List of Membership under this key.
        List<Membership> rooms = (List<Membership>) bundle.getSerializable("room_array_list");

        List<String> roomNames = new ArrayList<>();

        for (Membership membership : rooms) {
            roomNames.add(membership.getRoom().getName());
        }

        ListView roomList = (ListView) findViewById(R.id.room_list);

        // simple_list_item_1 shows each name as one line of text, in the order the memberships
        // arrived.
        roomList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, roomNames));
    }
}
