package me.minetsh.imaging;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for me.minetsh.imaging.IMGEditActivity, the image editor. It shows the image given in
 * EXTRA_IMAGE_PATH and a "Done" button that writes it, unedited, as a JPEG to "IMAGE_SAVE_PATH"
 * and finishes with RESULT_OK and the savePath and oldPath extras; an image that can't be read or
 * written finishes with RESULT_CANCELED.
 */
public class IMGEditActivity extends Activity {
    public static final String EXTRA_IMAGE_PATH = "IMAGE_PATH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String path = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        final String savePath = getIntent().getStringExtra("IMAGE_SAVE_PATH");
        final Bitmap bitmap = BitmapFactory.decodeFile(path);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try (OutputStream out = new FileOutputStream(savePath)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    Intent data = new Intent();
                    data.putExtra("savePath", savePath);
                    data.putExtra("oldPath", path);
                    setResult(RESULT_OK, data);
                } catch (Exception e) {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
        layout.addView(done);
        setContentView(layout);
    }
}
