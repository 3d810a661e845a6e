/*
 * Shows the screenshots stored in the app's external Pictures directory in a swipeable full-screen
 * pager, starting at the position passed through createIntent. Each count and lookup calls
 * listFiles() afresh, and positions are indexes into that array; currentPosition and currentFile
 * follow the visible page through the page-change listener. Toolbar menu items and on-screen
 * buttons both run through onAction for close, share and delete. Deleting is handed to
 * DeleteScreenshotService after a confirmation dialog, and a local broadcast with action delete
 * makes the activity rebuild the pager, or finish when no files remain.
 */
package com.tallato.screenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class SlidePhotoViewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The file passed in through createIntent; it goes with every delete request, while
     * currentFile follows the visible page.
     */
    private File sourceFile;
    private Uri imageUri;

    private ImageView closeButton;
    private ImageView deleteButton;
    private ImageView shareButton;

    private ViewPager viewPager;

    /**
     * Index of the visible page into picturesDir.listFiles(), starting at the intent's position.
     */
    private int currentPosition =0;


    /**
     * The extra keys must match those onCreate reads back: parcelable for the Uri, file for the
     * File, sent as a Serializable, and position.
     */
    public static Intent createIntent(Context context, Uri uri, File file, int position) {

        Intent intent = new Intent(context, SlidePhotoViewActivity.class);

        intent.putExtra("parcelable", uri);
        intent.putExtra("file", file);
        intent.putExtra("position", position);

        return intent;
    }

    private File picturesDir;
    private File currentFile;

    /**
     * Registered for local broadcasts with action delete; each one triggers a fresh directory
     * listing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            // With no files left there is nothing to page through, so the viewer closes.
            if (picturesDir.listFiles().length == 0) {
                finish();
            }else{

                viewPager.setAdapter(new PhotoPagerAdapter());
                // ViewPager clamps an index past the end to the last page: viewing index 2 of 3
                // files, after one deletion only 2 remain and setCurrentItem(2) lands on index 1.
                viewPager.setCurrentItem(currentPosition);
                // The page shown may keep its index, and then no onPageSelected follows.
                currentPosition = viewPager.getCurrentItem();
                currentFile = picturesDir.listFiles()[currentPosition];
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_slide_photo_view);

        // Registered for the activity's whole life and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("delete"));

        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

         // Must be set before the adapter is built, since getCount and instantiateItem list this
         // directory.
         picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        imageUri = getIntent().getParcelableExtra("parcelable");
        sourceFile = (File) getIntent().getSerializableExtra("file");
        currentPosition = getIntent().getIntExtra("position", 0);

        closeButton = (ImageView) findViewById(R.id.close);
        deleteButton = (ImageView) findViewById(R.id.delete);
        shareButton = (ImageView) findViewById(R.id.share);
        closeButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);


        viewPager = (ViewPager) findViewById(R.id.viewPager);

        try {
            viewPager.setAdapter(new PhotoPagerAdapter());
            viewPager.setCurrentItem(currentPosition);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set here directly because the page-change listener is only added further down, so the
        // initial setCurrentItem does not reach it.
        currentFile = picturesDir.listFiles()[currentPosition];

        ImageView left = (ImageView) findViewById(R.id.left);
        ImageView right = (ImageView) findViewById(R.id.right);

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                try {
                    // ViewPager clamps targets outside the pages, so on the first page this
                    // button, and on the last page the right one, leaves the page unchanged.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                try {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });




        // This keeps currentFile and currentPosition on the visible page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                currentFile = picturesDir.listFiles()[position];
                currentPosition = position;

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_photo_view, menu);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items share onAction with the buttons, and each item is then also passed to the
        // default handling.
        onAction(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the menu item or button of the given id: home and close finish the viewer.
     */
    private void onAction(int id) {
        if (id == android.R.id.home || id == R.id.close) {
            finish();
        } else if (id == R.id.share) {
            if (currentFile != null) {
                // FileProvider maps the file to a content Uri under this app's provider authority,
                // which is what the share intent carries.
                Uri fileUri = FileProvider.getUriForFile(this, "com.tallato.screenshot.provider", currentFile);
                Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                        .putExtra(Intent.EXTRA_STREAM, fileUri);
                startActivity(Intent.createChooser(shareIntent, "Share with..."));

                // The viewer closes as soon as the chooser is launched.
                finish();

            }
        } else if (id == R.id.delete) {
            if (currentFile != null) {
                // Built before the dialog opens, so the Uri names the file that was on screen when
                // Delete was pressed, even if the page changes while the dialog is showing.
                final Uri fileUri = FileProvider.getUriForFile(this, "com.tallato.screenshot.provider", currentFile);
                new AlertDialog.Builder(SlidePhotoViewActivity.this).setTitle("Delete ?").setMessage("Are you sure you want to delete screenshot?").setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Deletion runs in DeleteScreenshotService with this Uri and
                                // sourceFile; the pager is rebuilt only when the delete broadcast
                                // arrives.
                                startService(DeleteScreenshotService.createIntent(SlidePhotoViewActivity.this, fileUri, sourceFile));
                            }
                        }).create().show();


            }
        }
    }

    @Override
    public void onClick(View view) {
        onAction(view.getId());
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Lists the directory on every call instead of keeping a cached list.
            return picturesDir.listFiles().length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and added to the container below; destroyItem casts the
            // page to RelativeLayout, so the layout's root must be one.
            View view = getLayoutInflater().inflate(R.layout.layout_photo_view, null);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            final PhotoView photoView = (PhotoView) view.findViewById(R.id.photoView);

            // Glide loads the file asynchronously into the PhotoView, which lets the user zoom the
            // image.
            Glide.with(SlidePhotoViewActivity.this).load(picturesDir.listFiles()[position]).into(photoView);

            // The progress bar is hidden at once rather than when loading finishes.
            progressBar.setVisibility(View.GONE);

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own root view, as returned by instantiateItem.
            return view == object;
        }

    }
}
