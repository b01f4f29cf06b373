/*
 * Binds AccountInfo search results to rows built from search_result_item. Each row shows a
 * circular main image loaded by Glide, plus the username, age and about text. Tapping a row opens
 * ViewProfileActivity for that user, carrying the viewer's username and language along. ViewHolder
 * looks up the row's views once, and onBindViewHolder fills them for each position.
 */
package com.talrivo.talrivo.talrivo;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ViewHolder> {

    ArrayList<AccountInfo> users;
    Context mContext;
    String USERNAME,LANGUAGE;

    public SearchResultsAdapter(Context context, ArrayList<AccountInfo> accounts, String username, String language) {

        mContext = context;
        // The caller's list is kept as given, so the row count and contents follow it. Changes
        // made to it later need a notify call before they appear.
        users = accounts;
        USERNAME = username;
        LANGUAGE = language;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    /**
     * The image URL is the uploads prefix, then "1-", then the username, then mainImagetype,
     * appended directly. For example, username "ann" with type ".jpg" gives .../uploads/1-ann.jpg.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        //Set picture to user's main image
        Glide.with(mContext).asBitmap()
                .load("https://www.server.example/MM/uploads/"+"1-"+users.get(position).username+users.get(position).mainImagetype)
                .into(holder.imageView);


        //Set username text
        holder.user.setText(users.get(position).username);

        //Set age text
        holder.age.setText(users.get(position).age);

        // org.json's getString turns a JSON null into the text "null", which is shown here as
        // blank. The else branch also clears text left over from a recycled row.
        if(!users.get(position).about.equals("null"))
        {
            holder.about.setText(users.get(position).about);
        }
        else
            holder.about.setText("");

        //Wire up user click listener
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // position is captured when the row is bound and indexes users when the click
                // happens.
                SelectedUser(users.get(position).username);
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView user,age,about;
        CircleImageView imageView;
        RelativeLayout parentLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.headshotImageView);
            user = itemView.findViewById(R.id.targetUsername);
            age = itemView.findViewById(R.id.ageTextview);
            about = itemView.findViewById(R.id.userabout);
            parentLayout = itemView.findViewById(R.id.parentLayout);
        }
    }

    /**
     * Started through the stored Context, so the profile screen opens on top of the activity that
     * created this adapter.
     */
    void SelectedUser(String targetUsername)
    {
        Intent intent = new Intent(mContext,ViewProfileActivity.class);
        intent.putExtra("USERNAME",USERNAME);
        intent.putExtra("TARGETUSER",targetUsername);
        intent.putExtra("LANGUAGE",LANGUAGE);

        mContext.startActivity(intent);
    }
}
