/*
 * Displays the stored picture of one product, found by the database id passed in the "id_produto"
 * extra, and titles the screen with that product's code and description. The picture is read from
 * the app's external pictures directory under a file name built from the product code.
 * ViewProdutoFragment builds the name the same way when it decides whether the photo can be
 * opened. The Up button in the action bar returns to MainActivity with the same id.
 */
package com.raldeno.macros;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.raldeno.macros.model.Produto;

import java.io.File;
import java.util.Locale;

public class ViewFotoActivity extends AppCompatActivity {
    private Produto mProd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_foto);

        Bundle extras = getIntent().getExtras();
        // The extra defaults to 0 when absent; an id of 0 or less skips the lookup, leaving the
        // image empty and the default title.
        long id = extras.getLong("id_produto", 0L);
        if (id > 0) {
            mProd = Produto.findById(Produto.class, id);

            if (mProd != null) {
                // The code is zero-padded to three digits, so code 7 looks for prod007.png; codes
                // above 999 keep all their digits, so 1234 gives prod1234.png.
                File file = new File( getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), String.format(Locale.FRANCE, "prod%03d.png", mProd.codigo));
                if (file.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    ImageView imgView = findViewById(R.id.img_foto);
                    imgView.setImageBitmap(myBitmap);
                }
                // The code is not padded here, so code 7 yields a title starting with "[7] ".
                setTitle(String.format(Locale.FRANCE, "[%d] %s", mProd.codigo, mProd.descricao));
            }
        }

        // Show the Up button in the action bar.
        setupActionBar();
    }

    /**
     * Set up the {@link ActionBar}.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home (Up) item is handled; every other item falls through to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                {
                    // Up returns to MainActivity with this product's id in the same extra; with no
                    // product, 0 opens its home screen.
                    Intent it = new Intent(ViewFotoActivity.this, MainActivity.class);
                    it.putExtra("id_produto", mProd != null ? mProd.getId() : 0L);
                    startActivity(it);
                }
                return true;

        }
        return super.onOptionsItemSelected(item);

    }
}
