package com.talrivo.talrivo.talrivo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagingService extends Service {

    static final long CHECK_INTERVAL = 60000;
    static final String CHANNEL_ID = "messages";
    static final int NOTIFICATION_ID = 1;

    String USERNAME;
    String LANGUAGE;

    Handler handler = new Handler();
    CheckMessagesTask checkTask;

    Runnable checkMessages = new Runnable() {
        @Override
        public void run() {
            checkTask = new CheckMessagesTask();
            checkTask.execute();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            USERNAME = intent.getStringExtra("USERNAME");
            LANGUAGE = intent.getStringExtra("LANGUAGE");
            handler.removeCallbacks(checkMessages);
            handler.post(checkMessages);
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkMessages);
        if (checkTask != null) {
            checkTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void notifyUnopened(int count) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    LANGUAGE.equals("ENGLISH") ? "Messages" : "Mensajes", NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent = new Intent(this, InboxActivity.class);
        intent.putExtra("USERNAME", USERNAME);
        intent.putExtra("LANGUAGE", LANGUAGE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = LANGUAGE.equals("ENGLISH") ? "New messages" : "Mensajes nuevos";
        String text = LANGUAGE.equals("ENGLISH") ? "You have " + count + " unread messages" : "Tienes " + count + " mensajes no leidos";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    class CheckMessagesTask extends AsyncTask<Void, Void, Void> {

        int unopened;

        @Override
        protected Void doInBackground(Void... aVoid) {
            try {
                URL url = new URL("https://meet-backend.example/MM/get_messages.php");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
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
                    if (!line.equals("null")) {
                        result += line;
                    }
                }

                br.close();
                inputStream.close();
                httpURLConnection.disconnect();

                JSONArray jsonArray = new JSONObject(result).getJSONArray("messages");
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (!Boolean.parseBoolean(jsonArray.getJSONObject(i).getString("opened"))) {
                        unopened++;
                    }
                }
            }
            catch (Exception e) {
                String s = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (unopened > 0) {
                notifyUnopened(unopened);
            }
            handler.postDelayed(checkMessages, CHECK_INTERVAL);
        }
    }
}
