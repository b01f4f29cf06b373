package com.talrivo.talrivo.talrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

    static MyProfileActivity open(String username) throws Exception {
        Intent start = new Intent().putExtra("USERNAME", username).putExtra("LANGUAGE", "ENGLISH");
        MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class, start).setup().get();
        Backend.idleUntil(() -> text(activity, R.id.firstNameTextView).length() > 0);
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search in child order. It returns the view itself if it is an EditText,
     * otherwise the first EditText found among its descendants, or null when the tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theStoredAccountIsShownAndEditAboutStoresTheText() throws Exception {
        // Only first name and age are passed in; the assertions expect last name "Lopez" and city
        // "Monterrey" to come from the account that addUser creates.
        String username = Backend.addUser("secret1", "F", "31", "Lucia");
        MyProfileActivity activity = open(username);
        assertEquals("Lucia", text(activity, R.id.firstNameTextView));
        assertEquals("Lopez", text(activity, R.id.lastNameTextView));
        assertEquals("Monterrey", text(activity, R.id.cityTextview));
        assertEquals("31", text(activity, R.id.ageTextview));

        shadowOf(activity).clickMenuItem(R.id.editAbout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("I like O'Hara's songs");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's queued work so the click's effects, including finishing the
        // activity, take place before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        Backend.idleUntil(() -> "Profile Updated".equals(ShadowToast.getTextOfLatestToast()));
        // The saved text contains an apostrophe. It must come back unchanged on a freshly opened
        // screen, so storing and reloading must keep quotes intact.
        assertEquals("I like O'Hara's songs", text(open(username), R.id.aboutTextview));
    }

    @Test
    public void anAboutTextThatIsNotStoredIsReported() throws Exception {
        String username = Backend.addUser("secret1", "F", "31", "Lucia");
        MyProfileActivity activity = open(username);
        shadowOf(activity).clickMenuItem(R.id.editAbout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("Hola");
        // Clears earlier toasts so the wait below stops on the toast from this save, not an older
        // one.
        ShadowToast.reset();
        Backend.cutOff("update_about.php", () -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Backend.idleUntil(() -> ShadowToast.getLatestToast() != null);
        });
        assertEquals("Profile not updated", ShadowToast.getTextOfLatestToast());
        // The account's "about" field must still be JSON null, so a failed save leaves nothing
        // stored.
        assertTrue(Backend.account(username).isNull("about"));
    }
}
