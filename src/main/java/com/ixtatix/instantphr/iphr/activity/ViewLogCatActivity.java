/*
 * Shows the device log dump in a scrollable text view, with options to reload it, clear it, email
 * it and highlight search terms in it. onCreate and the reload item both call loadLog, which
 * starts a new LogCatLoader. The loader runs the logcat command on a background thread and then
 * writes the output into the view on the UI thread. Sharing and searching work only on the text
 * the view holds at that moment, so clearing or highlighting changes what gets sent next.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ca.mywellnessfile.phr.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewLogCatActivity extends AppCompatActivity {


    private static String TAG = ViewLogCatActivity.class.getCanonicalName();
    private TextView logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_log_cat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        logView = (TextView) findViewById(R.id.txtLogView);

        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/XpressiveBold.ttf");
        logView.setTypeface(custom_font);
        // ScrollingMovementMethod lets the TextView scroll its own content, so a long log can be
        // read without a surrounding ScrollView.
        logView.setMovementMethod(new ScrollingMovementMethod());
        loadLog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.log_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item breaks out to the superclass call, and its result is what the menu
        // receives. Only the too-short search case returns true directly.
        switch (item.getItemId()) {
            case R.id.menu_reload:
                Toast.makeText(getApplicationContext(), "reload", Toast.LENGTH_LONG).show();
                loadLog();
                break;
            case R.id.menu_empty:
                clearLog();
                break;
            case R.id.mnuShare: {

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "logs@support.example", null));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, "logs@support.example");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Log Cat Extract");

                // The body is the view's current text as plain characters, so a cleared view sends
                // an empty extract and highlighted text loses its colouring.
                emailIntent.putExtra(Intent.EXTRA_TEXT, logView.getText().toString());
                startActivity(Intent.createChooser(emailIntent, "Send Email..."));

            }
            break;
            case R.id.mnuSearchtext: {
                // Fewer than two characters, including an empty view after clearing, counts as
                // nothing to search.
                if (logView.getText().length() < 2) {
                    Toast.makeText(getApplicationContext(), "Nothing to search!", Toast.LENGTH_LONG).show();
                    return true;
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog));
                    alert.setTitle("Search Log");
                    alert.setMessage("Input Search Text");

                    final EditText input = new EditText(getApplicationContext());
                    input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // The keyboard's search action runs the same highlight as the Ok
                            // button, but only for non-blank input. Returning false otherwise
                            // leaves the action to the editor's default handling.
                            if ((actionId == EditorInfo.IME_ACTION_SEARCH) && v.getText().toString().trim().length() > 0) {
                                highlightText(v.getText().toString());
                                return true;
                            }
                            return false;
                        }
                    });

                    alert.setView(input);
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            if (input.getText().toString().trim().length() > 0) {
                                Toast.makeText(getApplicationContext(), "Searching...", Toast.LENGTH_SHORT).show();
                                highlightText(input.getText().toString());
                            }
                        }

                    });

                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            dialog.dismiss();
                        }
                    });

                    alert.show();

                }
            }
            break;
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the whole text as HTML, wraps each occurrence of the term in a red font tag and
     * parses the result back into styled text. quoteReplacement keeps characters such as $ and \
     * in the term literal, so a term like "$1" is inserted as typed and not read as a group
     * reference. Because the view text is read back as plain characters, colouring from an earlier
     * search is dropped and only the newest term stays red.
     */
    protected void highlightText(String searchTerm) {
        String updateText = logView.getText().toString();
        // The search term is matched literally, not as a regular expression; the matches are
        // marked, the text escaped and its line breaks kept, and the marks become the font tags
        updateText = updateText.replaceAll(Pattern.quote(searchTerm),
                Matcher.quoteReplacement("\u0001" + searchTerm + "\u0002"));
        updateText = TextUtils.htmlEncode(updateText).replace("\n", "<br>")
                .replace("\u0001", "<font color='red'>").replace("\u0002", "</font>");
        logView.setText(Html.fromHtml(updateText));
    }

    /**
     * Each call builds a new loader with its own empty builder, so reloading replaces the shown
     * text instead of adding to it.
     */
    protected void loadLog() {
        new LogCatLoader().execute();
    }

    protected void clearLog() {
        logView.setText("");
    }

    /**
     * A non-static inner task, so it can find the activity's text view when it finishes.
     * doInBackground fills logBuilder off the UI thread, and onPostExecute shows it on the UI
     * thread.
     */
    public class LogCatLoader extends AsyncTask<Void, Void, Void> {

        StringBuilder logBuilder = new StringBuilder();

        @Override
        protected Void doInBackground(Void... params) {
            return readLogCat(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showLog(result);
        }

        protected void showLog(Void result) {
            super.onPostExecute(result);
            TextView tv = (TextView) findViewById(R.id.txtLogView);
            tv.setText(logBuilder);
        }

        protected Void readLogCat(Void... voids) {
            Process process = null;
            try {
                // "logcat -d" dumps the current buffer and exits, so the read loop below ends once
                // the process closes its output.
                process = Runtime.getRuntime().exec("logcat -d");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    logBuilder.append(line).append('\n');
                }

            } catch (IOException e) {
                // After a read failure the builder keeps the lines already read, and that partial
                // text is still shown.
                Log.d(TAG, e.getMessage());
            } finally {
                // destroy also closes the process's streams, which the reader reads
                if (process != null) {
                    process.destroy();
                }
            }

            return null;
        }
    }


}
