/*
 * Shows the screenshots in the app's external Pictures folder as a four-column grid and keeps the
 * grid in step with deletions. The adapter keeps no file list: every count, bind and click calls
 * listFiles() again, so a position always indexes the current directory listing. reload() is the
 * one refresh path. It runs when the slide viewer returns RESULT_OK for request code 5 and when a
 * local "delete" broadcast arrives. Tapping a thumbnail opens the slide viewer at that position
 * through a FileProvider URI.
 */
package com.tallato.screenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

public class ViewImagesActivity extends android.support.v7.app.AppCompatActivity {
    RecyclerView recyclerView;
    private ScreenshotAdapter adapter;
    private TextView emptyView;

    private class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotAdapter.ScreenshotHolder> {
        /**
         * getExternalFilesDir returns null when shared storage is unavailable; getItemCount treats
         * that as an empty grid.
         */
        private File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        /**
         * A null directory or a null listing throws NullPointerException here. It is caught, and
         * the empty view keeps its current visibility.
         */
        public ScreenshotAdapter() {
            try {
                emptyView.setVisibility(directory.listFiles().length == 0 ? View.VISIBLE : View.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override public int getItemCount() {
            return directory == null ? 0 : directory.listFiles().length;
        }

        @Override public ScreenshotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ScreenshotHolder holder, int position) {
            bindImage(holder, position);
        }

        /**
         * Looks the file up by position in a fresh listing and lets Glide load the thumbnail
         * asynchronously from its content URI.
         */
        public void bindImage(ScreenshotHolder holder, int position) {
            Uri uri = FileProvider.getUriForFile(
                    ViewImagesActivity.this, "com.tallato.screenshot.provider",
                    directory.listFiles()[position]);

            Glide.with(ViewImagesActivity.this)
                    .load(uri)
                    .into(holder.thumbnail);
        }

        public ScreenshotHolder createHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.adapter_grid, parent, false);
            return new ScreenshotHolder(view);
        }

        public void reload() {
            // Fetches the directory again in case storage has become available since the adapter
            // was built, then redraws every item because the listing may have changed.
            directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            notifyDataSetChanged();
            try {
                emptyView.setVisibility(directory.listFiles().length == 0 ? View.VISIBLE : View.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        public class ScreenshotHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView thumbnail;

            public ScreenshotHolder(View itemView) {
                super(itemView);

                thumbnail = (ImageView) itemView.findViewById(R.id.image);
                thumbnail.setOnClickListener(this);
            }

            @Override public void onClick(View v) {

                Uri uri = FileProvider.getUriForFile(
                        ViewImagesActivity.this, "com.tallato.screenshot.provider",
                        directory.listFiles()[getAdapterPosition()]);

                // Request code 5 is what onActivityResult checks before reloading. The source file
                // is null here, whereas the notification passes one.
                ViewImagesActivity.this.startActivityForResult(
                        SlidePhotoViewActivity.createIntent(ViewImagesActivity.this, uri,
                                null, getAdapterPosition()), 5);
            }
        }
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, ViewImagesActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 5) {
            adapter.reload();
        }
    }

    /**
     * Refreshes the grid when a local "delete" broadcast is sent after a screenshot is removed.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            adapter.reload();
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_images);
        // Registered here and unregistered in onDestroy, so deletions are picked up for the
        // activity's whole life, including while it is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(deleteReceiver,
                new IntentFilter("delete"));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recylerView);
        emptyView = (TextView) findViewById(R.id.emptyView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        // emptyView is already looked up at this point, which the constructor needs because it
        // sets that view's visibility.
        adapter = new ScreenshotAdapter();

        recyclerView.setAdapter(adapter);
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteReceiver);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
