/*
 * Builds its whole UI in code: a ViewPager whose pages are ImageViews filled by Glide from the
 * Parcelable media list in the intent. The pager creates and drops pages as the user swipes.
 * instantiateItem adds each view to the container and returns it as the page's key, and
 * destroyItem removes that same view, so the two must stay paired.
 */
package com.norlezo.mediapicker;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.norlezo.mediapicker.entity.Media;
import com.norlezo.mediapicker.entity.Video;

import java.util.ArrayList;

/**
 * Pages through the medias of KEY_IMAGES_TO_VIEW, starting at KEY_IMAGES_CURRENT_ITEM. A photo
 * shows itself; a video shows its thumbnail, whose path it carries as its bucket name.
 */
public class PreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<Media> medias = getIntent().getParcelableArrayListExtra("KEY_IMAGES_TO_VIEW");
        ViewPager pager = new ViewPager(this);
        // No layout file gives the pager an id, so one is generated; the view's saved state is
        // keyed on that id.
        pager.setId(View.generateViewId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // A missing extra gives an empty pager rather than a crash here.
                return medias == null ? 0 : medias.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // The page key is the ImageView itself, so matching is by identity.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                Media media = medias.get(position);
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Glide.with(imageView).load(media instanceof Video ? media.getBucketName() : media.getPath()).into(imageView);
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // ViewPager clamps an index outside the list to the nearest page, so a bad or missing
        // extra lands on the first or last page.
        pager.setCurrentItem(getIntent().getIntExtra("KEY_IMAGES_CURRENT_ITEM", 0));
        setContentView(pager);
    }
}
