package com.zhaoss.weixinrecorded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for com.zhaoss.weixinrecorded.activity.EditVideoActivity, the video editor. It shows
 * the video given in "intent_path" and a "Done" button that copies it, unedited, to a new file
 * beside it and finishes with RESULT_OK and the savePath and oldPath extras; a video that can't be
 * read or written finishes with RESULT_CANCELED.
 */
public class EditVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String path = getIntent().getStringExtra("intent_path");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        VideoView video = new VideoView(this);
        video.setVideoPath(path);
        layout.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File src = new File(path);
                String savePath = new File(src.getParentFile(), "VID_EDIT_" + System.currentTimeMillis() + ".mp4")
                        .getPath();
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = new FileOutputStream(savePath)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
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
