/*
 * Displays an image whose file path is stored under "figure" in shared preferences, with a back
 * button that closes the screen. The path is read once in onCreate and decoded into a Bitmap. The
 * image view is set only if the path is non-empty, the file exists and decoding succeeds.
 */
package com.ixnodex.platform.shalou;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.ixnodex.platform.shalou.common.MySharedPreferences;
import com.ixnodex.platform.shalou.custom.CustomImageView;

import java.io.File;

public class FigureActivity extends AppCompatActivity {

    private Context context;
    private MySharedPreferences mySharedPreferences;
    private String Figure;
    private Button btnBack;
    private CustomImageView customImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_figure);

        // Context
        context = this;

        // mySharedPreferences
        mySharedPreferences = new MySharedPreferences(context);

        // Figure
        Figure = mySharedPreferences.getString("figure", "");

        // Elements
        btnBack = findViewById(R.id.btnBack);
        customImageView = findViewById(R.id.imgFigure);


        // An empty path, a missing file or a file that BitmapFactory cannot decode (null result)
        // each leave the image view with its layout default.
        if (Figure != null && !Figure.isEmpty()) {

            // FigureFile
            File FigureFile = new File(Figure);

            if (FigureFile.exists()) {

                // FigureBitmap
                Bitmap FigureBitmap = BitmapFactory.decodeFile(Figure);

                // Set customImageView.setImageBitmap
                if (FigureBitmap != null) {

                    customImageView.setImageBitmap(FigureBitmap);
                }
            }
        }

        // Set btnBack Click
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Finishing sets no result.
                finish();
            }
        });
    }
}
