/*
 * Shows the signed-in user's received messages, then tells the server they were opened. onCreate
 * reads USERNAME and LANGUAGE from the intent, shows a modal progress dialog, starts
 * GetMessagesTask and clears the app's notifications. The task builds messageList from the
 * server's JSON on a background thread. Its onPostExecute then either closes the screen when the
 * list is empty, or hands the list to InboxAdapter and dismisses the dialog. Only after a
 * non-empty list is shown does SetOpenedAction post the username to set_opened on its own thread.
 */
package com.talrivo.talrivo.talrivo;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxActivity extends AppCompatActivity {
    /**
     * Shared by the task and the adapter. It is created in onPreExecute, filled in doInBackground,
     * read in onPostExecute and passed by reference to InboxAdapter, which removes entries from it
     * on delete.
     */
    ArrayList<Message> messageList;
    String USERNAME;
    String LANGUAGE;
    Activity activity;
    RecyclerView recyclerView;
    private ProgressDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);

        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        recyclerView = findViewById(R.id.inboxRecyclerview);
        activity = this;
        String pleaseWait;
        String loading;
        // Any LANGUAGE other than "ENGLISH" gives the Spanish text. A missing LANGUAGE extra makes
        // equals throw here, before the dialog or the task exist.
        if (LANGUAGE.equals("ENGLISH")) {
            pleaseWait = "Please wait...";
            loading = "Loading";
        }
        else {
            pleaseWait = "Esperate por favor...";
            loading = "Cargando";
        }
        // The dialog is shown before the task starts and cannot be cancelled, and onPostExecute is
        // the only place that dismisses it.
        progDialog = ProgressDialog.show(activity, loading, pleaseWait, true);
        progDialog.setCancelable(false);

        new GetMessagesTask(this).execute();

        // Opening the inbox clears the notifications this app has posted. A failure here is caught
        // and only its message is read, so it does not stop the screen.
        try {
            NotificationManager mNotificationManager;

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        }
        catch (Exception e) {
            String s = e.getMessage();
        }
    }

    /**
     * Posts the username to set_opened without waiting on the caller; the reply is read to the end
     * and discarded, and any exception is caught. It sends the field as userName, while
     * GetMessagesTask sends username.
     */
    class SetOpenedAction extends Thread {
        @Override
        public void run() {
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL("https://meet-backend.example/MM/set_opened.php");
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);

                httpURLConnection.setDoInput(true);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                String post_data = URLEncoder.encode("userName", "UTF-8") + "=" + URLEncoder.encode(USERNAME, "UTF-8");

                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String line = "";
                String result = "";

                // A line is dropped if it contains "null" anywhere, a looser test than
                // GetMessagesTask's exact match. result is not used afterwards.
                while ((line = br.readLine()) != null) {
                    if (!line.contains("null") && !line.equals(null)) {
                        result += line;
                    }
                }

                br.close();
                inputStream.close();
                httpURLConnection.disconnect();
            }
            catch (Exception e) {
                String s = e.getMessage();
            }
            finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }
    }

    /**
     * Loads the inbox: onPreExecute makes a fresh list, doInBackground fills it from the server,
     * and onPostExecute, back on the UI thread, either closes the screen or shows the adapter.
     */
    class GetMessagesTask extends AsyncTask<Void, Void, Void> {
        Activity activity;

        public GetMessagesTask(Context ctx) {
            activity = (Activity) ctx;
        }

        @Override
        protected void onPreExecute() {
            messageList = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... aVoid) {
            // Holds the activity's monitor for the whole request, so two runs of this task for the
            // same activity download one after the other.
            synchronized (activity) {
                HttpURLConnection httpURLConnection = null;
                try {
                    URL url = new URL("https://meet-backend.example/MM/get_messages.php");
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);

                    httpURLConnection.setDoInput(true);

                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    // The username is URL-encoded as a form field. The reply is then read as
                    // ISO-8859-1, even though the request body is UTF-8.
                    String post_data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME, "UTF-8");

                    bufferedWriter.write(post_data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();

                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                    String line = "";
                    String result = "";

                    while ((line = br.readLine()) != null) {
                        // Only a line that is exactly "null" is skipped. So a reply of just "null"
                        // becomes an empty result and skips the parsing below.
                        if (!line.equals("null") && !line.equals(null)) {
                            result += line;
                        }
                    }

                    br.close();
                    inputStream.close();
                    httpURLConnection.disconnect();

                    // An empty reply leaves messageList empty, which onPostExecute turns into the
                    // no-messages toast and finish().
                    if (!result.equals(null) && !result.equals("")) {
                        JSONObject jsonObject = new JSONObject(result);
                        // Expects {"messages":[{...}]}, and each element needs all six keys that
                        // getString reads. A missing key throws a JSONException, which ends the
                        // loop, and the messages already added are kept.
                        JSONArray jsonArray = jsonObject.getJSONArray("messages");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            Message message = new Message();

                            JSONObject object = jsonArray.getJSONObject(i);

                            message.id = object.getString("messageId");
                            message.originator = object.getString("originator");
                            message.messageText = object.getString("messageText");
                            // The flags arrive as strings: "true" in any case parses to true,
                            // while "1", "yes" or "false" all give false.
                            message.opened = Boolean.parseBoolean(object.getString("opened"));
                            message.deleted = Boolean.parseBoolean(object.getString("deleted"));
                            message.date_time = object.getString("date_time");

                            messageList.add(message);
                        }
                    }
                }
                catch (Exception e) {
                    // The toast and finish() are posted to the UI thread. onPostExecute still runs
                    // afterwards with whatever was added before the error, and with an empty list
                    // it toasts and finishes again.
                    String s = e.getMessage();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GetMessagesTask.this.activity, "Error downloading messages", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
                finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                String noMessagesInInbox;
                String clickOnMessageToReply;
                if (LANGUAGE.equals("ENGLISH")) {
                    noMessagesInInbox = "No messages in inbox.";
                    clickOnMessageToReply = "Click message text to reply";
                }
                else {
                    noMessagesInInbox = "No mensajes recibido";
                    clickOnMessageToReply = "Tocas las letras de mensaje para responder.";
                }

                // An empty list closes the screen right after the toast, so an empty inbox is
                // never displayed.
                if (messageList.size() == 0) {
                    Toast.makeText(InboxActivity.this, noMessagesInInbox, Toast.LENGTH_SHORT).show();
                    progDialog.dismiss();
                    finish();
                }
                else {
                    // The adapter gets this same list object, so its deletions also change
                    // messageList.
                    InboxAdapter inboxAdapter = new InboxAdapter(InboxActivity.this, messageList, USERNAME, LANGUAGE);

                    recyclerView.setAdapter(inboxAdapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(InboxActivity.this));

                    progDialog.dismiss();

                    Toast.makeText(InboxActivity.this, clickOnMessageToReply, Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception e) {
                String s = e.getMessage();
            }
            if (messageList.size() > 0) { // mark opened only what was shown
                // Runs on its own thread after the adapter is set, so marking messages opened does
                // not delay showing the list.
                SetOpenedAction setOpenedAction = new SetOpenedAction();
                setOpenedAction.start();
            }
        }
    }
}
