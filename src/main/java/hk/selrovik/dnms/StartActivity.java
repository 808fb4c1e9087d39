/*
 * Shows a splash layout and copies each file from the result asset folder into the app's files
 * directory, skipping any file that already exists there. Three seconds later it opens
 * MainActivity and finishes itself. The delayed launch is posted through a Handler kept in a
 * field, so onDestroy can cancel it if the splash goes away first.
 */
package hk.selrovik.dnms;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;

public class StartActivity extends AppCompatActivity {

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        AssetManager assetManager = getAssets();

        try {
            File path = getApplicationContext().getFilesDir();
            // The names are relative to the result folder, so each one is reopened below with the
            // result/ prefix.
            String[] files = assetManager.list("result");

            // Copy result assets into the files directory once
            for (String file : files) {
                File dstFile = new File(path, file);
                // An existing copy is never overwritten, so later changes to an asset do not
                // replace a file copied earlier.
                if (!dstFile.exists()) {
                    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("result/" + file)));
                         BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(dstFile.toPath())))) {

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            // The copy goes line by line with CRLF endings through the default
                            // charset, so it need not be byte-identical to the asset.
                            bufferedWriter.write(line + "\r\n");
                        }
                    } catch (IOException e) {
                        // A partial copy is removed, so the next start copies the file again.
                        dstFile.delete();
                        // Rethrowing leaves the loop, so files after the failed one are not copied
                        // on this start; the outer catch swallows the error and the splash carries
                        // on.
                        throw e;
                    }
                }
            }
        } catch (IOException ignored) { }

        // A Handler built with no arguments binds to this thread's Looper, so the launch runs on
        // the main thread.
        handler = new Handler();
        handler.postDelayed(() -> {
            Intent intent = new Intent(StartActivity.this, MainActivity.class);
            startActivity(intent);

            // Finishing takes the splash off the back stack, so Back from MainActivity does not
            // return here.
            finish();
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        // A splash left by Back or rotation opens no MainActivity; a recreated one posts its own.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
