/*
 * Binds three key grants into a RecyclerView laid out at a fixed size and checks each row's labels
 * and the click callback. The test sets the default time zone to UTC, so 1767225600 renders as
 * 01-01-2026 00:00.
 */
package app.oac.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import app.lock.api.KeyGrant;
import services.singularity.smartlock.R;

@RunWith(RobolectricTestRunner.class)
public class OacListAdapterTest {

    /**
     * Each grant lasts one day: 1767312000 minus 1767225600 is 86400 seconds. Its code is 48291
     * followed by the id, so id 1 gives 482911.
     */
    static KeyGrant grant(int id, int type) {
        KeyGrant grant = new KeyGrant();
        grant.setOACId(id);
        grant.setOAC("48291" + id);
        grant.setOACType(type);
        grant.setStartTime(1767225600);
        grant.setEndTime(1767312000);
        return grant;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsGrantsByTypeAndReportsClicks() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        List<Integer> clicked = new ArrayList<>();
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(new OacListAdapter(Arrays.asList(grant(1, 1), grant(2, 2), grant(3, 7)), clicked::add));
        // Measuring and laying out at 480 by 1600 makes the list create its rows, so getChildAt
        // returns views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);

        View oneTime = list.getChildAt(0);
        assertEquals("OACID 1", text(oneTime, R.id.OAC_id));
        assertEquals("Code : 482911", text(oneTime, R.id.OAC));
        assertEquals("Start : 01-01-2026 00:00", text(oneTime, R.id.start_time));
        assertEquals("End : 02-01-2026 00:00", text(oneTime, R.id.end_time));
        assertEquals("One-time", text(oneTime, R.id.oac_type));
        // Type 2 shows Permanent with an empty end time, and type 7 gets no type label at all.
        assertEquals("", text(list.getChildAt(1), R.id.end_time));
        assertEquals("Permanent", text(list.getChildAt(1), R.id.oac_type));
        assertEquals("", text(list.getChildAt(2), R.id.oac_type));

        // Clicking the second row reports 1, not its grant id 2.
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList(1), clicked);
    }
}
