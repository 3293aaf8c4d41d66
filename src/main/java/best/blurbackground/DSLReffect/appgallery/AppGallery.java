/*
 * Lists the files in the save folder as a column of image views built in code, newest first. Each
 * view is decoded at roughly its row height and opens the share screen with a content URI when
 * tapped. A folder that is missing or empty shows the empty-state view instead.
 */
package best.blurbackground.DSLReffect.appgallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import best.blurbackground.DSLReffect.R;
import best.blurbackground.DSLReffect.ShareActivity;

import helpers.ImageSaver;

import java.io.File;
import java.util.Arrays;

/**
 * The app's own gallery: the images its editors saved, newest first. A tap opens the share screen.
 */
public class AppGallery extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_gallery);
        LinearLayout list = findViewById(R.id.gallery_list);
        File[] files = ImageSaver.getInstance().getSaveFolder(this).listFiles();
        // listFiles returns null when the folder does not exist yet, as it does before the first
        // save.
        if (files == null || files.length == 0) {
            findViewById(R.id.gallery_empty).setVisibility(View.VISIBLE);
            return;
        }
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        // Converts 160 dp to pixels; at density 3 this gives 480.
        int height = (int) (160 * getResources().getDisplayMetrics().density);
        for (File file : files) {
            ImageView thumbnail = new ImageView(this);
            thumbnail.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            thumbnail.setPadding(4, 4, 4, 4);
            thumbnail.setImageBitmap(decodeThumbnail(file, height));
            thumbnail.setOnClickListener(v -> openShare(file));
            list.addView(thumbnail);
        }
    }

    private static Bitmap decodeThumbnail(File file, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // The first decode pass reads only the image size, and inSampleSize then shrinks the real
        // decode. A 4000 px tall photo in a 480 px row gives 8. An unreadable file reports height
        // -1, the integer division gives 0, and the max turns that into 1.
        options.inSampleSize = Math.max(1, options.outHeight / height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private void openShare(File file) {
        Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
        // The authority must match the FileProvider declared in the manifest, and the file must
        // sit in a folder that provider serves. The URI travels to the share screen as a string
        // extra.
        intent.putExtra("share_path", FileProvider.getUriForFile(getApplicationContext(), "best.blurbackground.DSLReffect.fileprovider", file).toString());
        startActivity(intent);
    }
}
