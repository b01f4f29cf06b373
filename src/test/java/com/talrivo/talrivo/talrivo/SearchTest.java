package com.talrivo.talrivo.talrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void onlyMatchingPeopleAreListedAndATapOpensTheirProfile() throws Exception {
        String woman67 = Backend.addUser("secret1", "F", "67", "Carmen");
        String woman69 = Backend.addUser("secret1", "F", "69", "Elena");
        String man67 = Backend.addUser("secret1", "M", "67", "Pedro");

        Intent start = new Intent().putExtra("USERNAME", "searcher").putExtra("LANGUAGE", "ENGLISH");
        SearchMainActivity search = Robolectric.buildActivity(SearchMainActivity.class, start).setup().get();
        ((Switch) search.findViewById(R.id.targetSexToggleSwitch)).setChecked(true);
        ((Spinner) search.findViewById(R.id.fromAge)).setSelection(48);
        ((Spinner) search.findViewById(R.id.toAge)).setSelection(50);
        search.findViewById(R.id.submitSearch).performClick();

        Intent toResults = shadowOf(search).getNextStartedActivity();
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, toResults).setup().get();
        RecyclerView list = results.findViewById(R.id.resultRecyclerview);
        // The adapter appears once the results have loaded. Measuring and laying out a 20000 pixel
        // tall list binds every row, so the matching row can be fetched by position.
        Backend.idleUntil(() -> list.getAdapter() != null);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);

        List<String> listed = new ArrayList<>();
        // Stays -1 only if woman67 is not listed, and the contains check below fails before
        // position is used.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Reads each person from the adapter's users list rather than from the row views, so
            // rows outside the laid-out area are checked too.
            AccountInfo person = ((SearchResultsAdapter) list.getAdapter()).users.get(i);
            assertEquals("F", person.sex);
            int age = Integer.parseInt(person.age);
            assertTrue(age >= 66 && age <= 68);
            listed.add(person.username);
            if (person.username.equals(woman67)) {
                position = i;
            }
        }
        assertTrue(listed.contains(woman67));
        assertFalse(listed.contains(woman69));
        assertFalse(listed.contains(man67));

        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertEquals(woman67, ((TextView) row.itemView.findViewById(R.id.targetUsername)).getText().toString());
        // Tapping the row must start ViewProfileActivity with the tapped username as "TARGETUSER".
        row.itemView.performClick();

        Intent toProfile = shadowOf(results).getNextStartedActivity();
        assertEquals(woman67, toProfile.getStringExtra("TARGETUSER"));
        ViewProfileActivity profile = Robolectric.buildActivity(ViewProfileActivity.class, toProfile).setup().get();
        TextView name = profile.findViewById(R.id.nameTextview);
        // The profile fills in asynchronously, so the name field is awaited. "Monterrey" is not
        // passed to addUser and must come from the stored account.
        Backend.idleUntil(() -> name.getText().length() > 0);
        assertEquals("Carmen", name.getText().toString());
        assertEquals("67", ((TextView) profile.findViewById(R.id.ageTextview)).getText().toString());
        assertEquals("Monterrey", ((TextView) profile.findViewById(R.id.cityTextview)).getText().toString());
    }

    @Test
    public void aProfileThatCannotBeLoadedLeavesTheScreenUsable() throws Exception {
        // A fresh username with no account, so loading this profile fails.
        Intent start = new Intent().putExtra("USERNAME", "searcher").putExtra("TARGETUSER", Backend.newUsername()).putExtra("LANGUAGE", "ENGLISH");
        Robolectric.buildActivity(ViewProfileActivity.class, start).setup();
        Backend.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error loading profile", ShadowToast.getTextOfLatestToast());
        // After the error toast, the latest dialog must no longer be showing, so the screen stays
        // usable.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
