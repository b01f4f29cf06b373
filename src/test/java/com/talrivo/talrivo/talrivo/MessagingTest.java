package com.talrivo.talrivo.talrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private static Intent as(String username) {
        return new Intent().putExtra("USERNAME", username).putExtra("LANGUAGE", "ENGLISH");
    }

    /**
     * Posts the username to get_messages.php and returns the "messages" array of the JSON reply.
     * The tests use it to read what the server stored, including each message's "opened" flag,
     * without going through the UI.
     */
    private static JSONArray inbox(String username) throws Exception {
        return new JSONObject(Backend.post("get_messages.php", "username", username)).getJSONArray("messages");
    }

    private static RecyclerView openInbox(String username) throws Exception {
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, as(username)).setup().get();
        RecyclerView list = inbox.findViewById(R.id.inboxRecyclerview);
        // The adapter is set only once the inbox has loaded. The finishing check lets the wait end
        // when no adapter is ever set, as with the emptied inbox reopened at the end of the delete
        // test.
        Backend.idleUntil(() -> list.getAdapter() != null || inbox.isFinishing());
        // RecyclerView binds no rows until it is measured and laid out, so without these two calls
        // findViewHolderForAdapterPosition would return null. The 5000 pixel height leaves room
        // for every row these tests create.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    @Test
    public void messagesOnTheMainMenuOpensTheInbox() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, as("someone")).setup().get();
        menu.findViewById(R.id.messagesButton).performClick();
        Intent toMessages = shadowOf(menu).getNextStartedActivity();
        assertEquals(MessagingMainActivity.class.getName(), toMessages.getComponent().getClassName());

        MessagingMainActivity messages = Robolectric.buildActivity(MessagingMainActivity.class, toMessages).setup().get();
        messages.findViewById(R.id.inboxButton).performClick();
        Intent toInbox = shadowOf(messages).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), toInbox.getComponent().getClassName());
        assertEquals("someone", toInbox.getStringExtra("USERNAME"));
    }

    @Test
    public void aMessageWrittenOnAProfileIsListedOpenedRepliedToAndDeleted() throws Exception {
        String a = Backend.addUser("secret1", "M", "30", "Juan");
        String b = Backend.addUser("secret1", "F", "30", "Ana");
        // Acting as a on b's profile. The message button's intent is handed straight to the
        // compose screen, so the recipient is whatever the profile put in it.
        ViewProfileActivity profile = Robolectric.buildActivity(ViewProfileActivity.class, as(a).putExtra("TARGETUSER", b)).setup().get();
        profile.findViewById(R.id.messageButton).performClick();
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        ((EditText) compose.findViewById(R.id.messageTextBox)).setText("Hola, what's up?");
        compose.findViewById(R.id.sendButton).performClick();
        // Sending finishes the compose screen, so waiting on isFinishing makes sure the server has
        // answered before the "Message sent" toast is checked.
        Backend.idleUntil(compose::isFinishing);
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());

        RecyclerView list = openInbox(b);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals(a, ((TextView) row.itemView.findViewById(R.id.inboxItemOriginator)).getText().toString());
        assertEquals("Hola, what's up?", ((TextView) row.itemView.findViewById(R.id.inboxMessage)).getText().toString());
        // Showing the list is expected to mark the message opened on the server, so this polls the
        // stored "opened" flag until it reads "true".
        Backend.idleUntil(() -> inbox(b).getJSONObject(0).getString("opened").equals("true"));

        row.itemView.findViewById(R.id.inboxMessage).performClick();
        // A tap on the message text must start a compose screen addressed back to the sender a
        // through "RECIPIENT". The intent is read from the application's shadow.
        Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(a, reply.getStringExtra("RECIPIENT"));

        row.itemView.findViewById(R.id.deleteInboxMessageButton).performClick();
        // The row must leave the adapter at once. The wait then confirms the server copy is gone
        // too, and reopening the emptied inbox must show the empty-inbox toast.
        assertEquals(0, list.getAdapter().getItemCount());
        Backend.idleUntil(() -> inbox(b).length() == 0);
        openInbox(b);
        assertEquals("No messages in inbox.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMessageSayingNullIsListedWithTheSendersPngPicture() throws Exception {
        String a = Backend.addUser("secret1", "M", "30", "Juan");
        String b = Backend.addUser("secret1", "F", "30", "Ana");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Builds a blank 37 x 23 RGB image, encodes it as PNG and posts it in base64 as the
        // sender's image 1 with ending ".png", so the row's picture has to load from a PNG.
        ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", png);
        Backend.post("upload_image.php", "username", a, "imageNumber", "1", "ending", ".png", "image", Base64.getEncoder().encodeToString(png.toByteArray()));
        // The text begins with the word "null"; the inbox must still list it as one item.
        Backend.post("send_message.php", "originator", a, "recipient", b, "messageText", "null and void");

        RecyclerView list = openInbox(b);
        assertEquals(1, list.getAdapter().getItemCount());
        ImageView picture = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.inboxImage);
        // Passes once the row's ImageView holds a BitmapDrawable, meaning the sender's picture was
        // decoded and set.
        Backend.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        String b = Backend.newUsername();
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, as("writer").putExtra("RECIPIENT", b)).setup().get();
        // No text was typed, so the click must toast at once, and the inbox of the fresh username
        // b has to stay empty.
        compose.findViewById(R.id.sendButton).performClick();

        assertEquals("Please write a message", ShadowToast.getTextOfLatestToast());
        Backend.idleUntil(() -> true);
        assertEquals(0, inbox(b).length());
    }

    @Test
    public void theServiceNotifiesOfUnopenedMessagesUntilTheInboxIsOpened() throws Exception {
        String b = Backend.addUser("secret1", "F", "30", "Ana");
        // Only the recipient b gets an account here; the sender "writer" is just a name on the
        // message.
        Backend.post("send_message.php", "originator", "writer", "recipient", b, "messageText", "hello");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // Runs the service as b with flags 0 and start id 1. Its checkTask field exposes the
        // AsyncTask whose FINISHED status the test waits on.
        MessagingService service = Robolectric.buildService(MessagingService.class, as(b)).create().startCommand(0, 1).get();
        Backend.idleUntil(() -> service.checkTask != null && service.checkTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, shadowOf(notifications).size());
        // The notification's PendingIntent must open the inbox as b, which is checked through the
        // intent saved in the PendingIntent's shadow.
        Intent opens = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(InboxActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(b, opens.getStringExtra("USERNAME"));
        service.onDestroy();

        // Opening the inbox must cancel the notification and mark the message opened. A second
        // run, with start id 2, must then post nothing because no unopened message is left.
        openInbox(b);
        assertEquals(0, shadowOf(notifications).size());
        Backend.idleUntil(() -> inbox(b).getJSONObject(0).getString("opened").equals("true"));
        MessagingService again = Robolectric.buildService(MessagingService.class, as(b)).create().startCommand(0, 2).get();
        Backend.idleUntil(() -> again.checkTask != null && again.checkTask.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
