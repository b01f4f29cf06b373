/*
 * Binds each message of the shared list to an inbox row and wires up the row's three tap targets.
 * onBindViewHolder loads the sender's picture with Glide and fills in the time, sender and text.
 * It then sets three listeners: the text opens ComposeActivity addressed to the sender, the
 * picture opens ViewProfileActivity for the sender, and the trash icon starts DeleteMessageAction
 * on its own thread while removing the row at once. The list is the one InboxActivity built, so
 * removals here also change that activity's messageList, and getItemCount follows them.
 */
package com.talrivo.talrivo.talrivo;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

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

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.ViewHolder> {

    Context mContext;
    ArrayList<Message> messages;
    String USERNAME;
    String LANGUAGE;

    /**
     * Keeps the five views of one inbox_row, so binding does not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView origin;
        TextView time;
        TextView messageText;
        ImageView trashIcon;
        ImageView inboxImage;

        public ViewHolder(View view) {
            super(view);

            time = view.findViewById(R.id.inboxItemDateTime);
            origin = view.findViewById(R.id.inboxItemOriginator);
            messageText = view.findViewById(R.id.inboxMessage);
            trashIcon = view.findViewById(R.id.deleteInboxMessageButton);
            inboxImage = view.findViewById(R.id.inboxImage);
        }
    }

    public InboxAdapter(Context context, ArrayList<Message> messages, String user, String language) {

        this.mContext = context;
        this.messages = messages;
        this.LANGUAGE = language;
        this.USERNAME = user;
    }

    @Override
    public InboxAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        // attachToRoot is false because the RecyclerView adds the row itself. The parent is still
        // passed so that the row's layout params are applied.
        view = inflater.inflate(R.layout.inbox_row, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // the picture's ending isn't known here: each one is tried when the one before it fails to load
            String picture = "https://www.meet-backend.example/MM/uploads/" + "1-" + messages.get(position).originator;
            // The URL is "1-" plus the sender's name, and the endings are tried in the order jpg,
            // jpeg, png, bmp, tif. For a sender "ana" the first try is uploads/1-ana.jpg.
            Glide
                    .with(mContext)
                    .asBitmap()
                    .load(picture + ".jpg")
                    .error(Glide.with(mContext).asBitmap().load(picture + ".jpeg")
                            .error(Glide.with(mContext).asBitmap().load(picture + ".png")
                                    .error(Glide.with(mContext).asBitmap().load(picture + ".bmp")
                                            .error(Glide.with(mContext).asBitmap().load(picture + ".tif")))))
                    .into(holder.inboxImage);
        }
        catch (Exception e) {
            // An exception from Glide is caught here, so the text fields below are still filled.
            String s = e.getMessage();
        }

        holder.time.setText(messages.get(position).date_time);
        holder.origin.setText(messages.get(position).originator);
        holder.messageText.setText(messages.get(position).messageText);

        holder.messageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ComposeActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                // The recipient is read back from the row's sender view, which was set from this
                // message's originator above.
                intent.putExtra("RECIPIENT", holder.origin.getText().toString());
                mContext.startActivity(intent);
            }
        });

        holder.inboxImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ViewProfileActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                intent.putExtra("TARGETUSER", messages.get(position).originator);
                mContext.startActivity(intent);
            }
        });

        holder.trashIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The server deletion runs on its own thread and its outcome is not checked. The
                // row is removed and the toast shown straight away either way.
                DeleteMessageAction deleteMessageAction = new DeleteMessageAction(messages.get(position).id);
                deleteMessageAction.start();
                messages.remove(position);
                // notifyDataSetChanged rebinds every row, which refreshes the captured positions.
                // With three messages, deleting index 1 makes the old index 2 rebind as 1, so its
                // listeners then act on index 1.
                notifyDataSetChanged();

                String messagesDeleted;
                if (LANGUAGE.equals("ENGLISH"))
                    messagesDeleted = "Messages deleted";
                else
                    messagesDeleted = "Mensaje eliminado";
                Toast.makeText(view.getContext(), messagesDeleted, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the shared list on each call, so the count drops by one after each trash tap.
        return messages.size();
    }

    /**
     * Posts one message id to delete_inbox_message. The reply is read to the end and discarded,
     * and any exception is caught, so the caller never learns whether the deletion succeeded.
     */
    class DeleteMessageAction extends Thread {

        String messageId;

        public DeleteMessageAction(String messageId) {
            this.messageId = messageId;
        }

        @Override
        public void run() {
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL("https://meet-backend.example/MM/delete_inbox_message.php");
                httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);

                httpURLConnection.setDoInput(true);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                String post_data = URLEncoder.encode("messageId", "UTF-8")  +"=" + URLEncoder.encode(messageId, "UTF-8");

                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String line = "";
                String result = "";

                while((line = br.readLine()) != null) {
                    if (!line.equals(null)) {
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
}
