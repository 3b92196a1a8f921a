/*
 * Collects a four-digit PIN from an on-screen keypad and acts on it according to the mode held by
 * the PinManager singleton. In CHANGEPASSWORD mode the first four digits are held as a pending
 * PIN, and a second entry must match it before the PIN is encrypted and saved as the account's
 * PINCODE setting. In VALIDATIONMODE the digits are checked against the stored PIN of the current
 * AccountManager account. Each digit press appends to enteredPin, fills one box and calls
 * checkPin, which acts once four digits exist. Failed or pending entries lock input while
 * ClearPinTask waits briefly and then empties the boxes; a help link swaps in a web view until
 * back recreates the keypad.
 */
package com.ixtatix.instantphr.iphr.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ca.mywellnessfile.phr.R;

import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.database.AccountManager;
import com.ixtatix.instantphr.iphr.database.AppConfig;
import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.security.KeyStoreHelper;
import com.ixtatix.instantphr.iphr.security.PinManager;
import com.ixtatix.instantphr.iphr.security.PinMode;
import com.ixtatix.instantphr.iphr.model.ListItem;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;

/**
 * <b>PinEntryActivity</b>
 * <p/>
 * Code pin Entry activity
 */
public class PinEntryActivity extends AppCompatActivity {

    public final static String TAG = PinEntryActivity.class.toString();

    public TextView titleView;
    public TextView pinBox0;
    public TextView pinBox1;
    public TextView pinBox2;
    public TextView pinBox3;
    public TextView helpText;
    /**
     * Holds pinBox0 to pinBox3 in order, so box i shows the (i+1)th entered digit. It is filled in
     * onCreate after the listeners that index into it are created, but before any of them can run.
     */
    TextView pinBoxes[];

    public Button button0;
    public Button button1;
    public Button button2;
    public Button button3;
    public Button button4;
    public Button button5;
    public Button button6;
    public Button button7;
    public Button button8;
    public Button button9;
    public Button exitButton;
    public Button deleteButton;
    /**
     * Digits typed so far, 0 to 4 characters long; its length is always the index of the next free
     * box.
     */
    String enteredPin;
    Context context;
    /**
     * Read from the "exit" extra. In CHANGEPASSWORD mode it makes exit and back simply close this
     * screen, and it skips GetStartedActivity after a new PIN is saved.
     */
    boolean exitRequested = false;

    /**
     * Read from the "timedout" extra; in VALIDATIONMODE it switches the title to the please-enter
     * prompt.
     */
    boolean timedOut = false;
    private WebView helpWebView;

    /**
     * Value of the Pin length we're looking for
     */
    final int maxPinLength = 4;
    /**
     * Flag to ignore button presses when clearing pins
     */
    boolean inputLocked = false;
    /**
     * Value of the action bar right side padding to make the Image view centralise correctly
     */
    public int spaceWidth = 0;

    /**
     * Flag to determine if we need recreating when the ABOUT pin code button is pressed
     */
    public boolean showingHelp = false;
    private ProgressDialog progressDialog;

    /**
     * Initialise the Pin Entry view
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_entry_view);
        context = this;
        // Starts empty; a saved instance state further down may replace it.
        enteredPin = "";

        // Get title box, pin boxes and help button
        titleView = findViewById(R.id.titleBox);
        pinBox0 = findViewById(R.id.pinBox0);
        pinBox1 = findViewById(R.id.pinBox1);
        pinBox2 = findViewById(R.id.pinBox2);
        pinBox3 = findViewById(R.id.pinBox3);


        // Each box gets a long-click listener that returns false and is then made not
        // long-clickable, so pressing and holding a box triggers nothing of its own.
        pinBox0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        pinBox0.setLongClickable(false);
        pinBox1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        pinBox1.setLongClickable(false);
        pinBox2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        pinBox2.setLongClickable(false);
        pinBox3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        pinBox3.setLongClickable(false);
        helpText = findViewById(R.id.pin_help_text);

        // Get each of the number buttons
        button0 = findViewById(R.id.button0);
        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button4 = findViewById(R.id.button4);
        button5 = findViewById(R.id.button5);
        button6 = findViewById(R.id.button6);
        button7 = findViewById(R.id.button7);
        button8 = findViewById(R.id.button8);
        button9 = findViewById(R.id.button9);

        exitButton = findViewById(R.id.buttonExit);
        deleteButton = findViewById(R.id.buttonDeleteBack);

        // Captured for the WebViewClient below, whose error callback needs the activity to show a
        // toast.
        final Activity activity = this;

        // Set help message references
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when AppConfig holds no site configuration; otherwise the help page URL
                // comes from it.
                com.ixtatix.instantphr.soap.AppConfig appConfig = AppConfig.getAccountInfo();

                if (appConfig != null) {
                    String pinCodeHelpUrl = appConfig.pinCodeHelpUrl;
                    // Replaces the whole keypad layout with the help layout while the keypad
                    // fields still point at the old views; leaving help through back rebuilds the
                    // keypad with recreate().
                    setContentView(R.layout.pincode_help_webview);
                    TextView returntext = findViewById(R.id.view_profile_text);
                    showingHelp = true;
                    helpWebView = findViewById(R.id.webview);
                    WebSettings webSettings = helpWebView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    helpWebView.setWebViewClient(new WebViewClient() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            // A dialog is shown only while the activity is not finishing and none
                            // is already up, so several page starts in a row do not stack dialogs.
                            if (!isFinishing()) {
                                if (progressDialog == null || !progressDialog.isShowing()) {
                                    showProgress();
                                }
                            }
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Any open dialog is cancelled when a page finishes loading.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                        }
                    });
                    helpWebView.loadUrl(pinCodeHelpUrl);
                    returntext.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // showingHelp is cleared before onBackPressed, so that call takes the
                            // leaving branch (finish, or return to account selection) instead of
                            // recreate().
                            showingHelp = false;
                            PinEntryActivity.this.onBackPressed();
                        }
                    });
                }

            }
        });

        // Get intent parameters to determine if we've been
        // requested to exit
        Bundle intentParameters = getIntent().getExtras();
        // Extras are optional; without them both flags stay false.
        if (intentParameters != null) {
            exitRequested = intentParameters.getBoolean("exit", false);
            timedOut = intentParameters.getBoolean("timedout", false);
        }

        // The default title and visible help serve entering or validating. CHANGEPASSWORD replaces
        // them with the first-entry prompt and hides help, and a timed-out validation uses the
        // please-enter prompt; a restored state later overrides the title.
        titleView.setText(getResources().getString(R.string.pin_code_text_confirm_text2));
        helpText.setVisibility(View.VISIBLE);
        // Change the title and hide the help text if pin needs changing
        if (PinManager.getInstance().getMode() == PinMode.CHANGEPASSWORD) {
            titleView.setText(getResources().getString(R.string.pin_code_text_confirm_text1));
            helpText.setVisibility(View.GONE);
        }

        // Text change if pin validation mode
        if (timedOut && PinManager.getInstance().getMode() == PinMode.VALIDATIONMODE) {
            titleView.setText(getResources().getString(R.string.pin_code_text_please_enter));
        }

        // A null transformation shows the label exactly as written instead of applying the
        // button's default text transformation.
        exitButton.setTransformationMethod(null);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit discards the partial digits and PinManager's pending PIN. It then either
                // just closes (a PIN change with exitRequested) or clears the current account and
                // returns to SelectAccountActivity in a new task, clearing anything above it.
                enteredPin = "";
                PinManager.getInstance().clearPin();
                if (PinManager.getInstance().getMode() == PinMode.CHANGEPASSWORD && exitRequested) {
                    finish();
                } else {
                    finish();
                    AccountManager.getInstance().clear();
                    Intent getAccounts = new Intent(PinEntryActivity.this, SelectAccountActivity.class);
                    getAccounts.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(getAccounts);
                }
            }
        });

        deleteButton.setTransformationMethod(null);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while ClearPinTask is pending, so a delete cannot interleave with the
                // timed reset.
                if (inputLocked) {
                    return;
                }
                if (enteredPin.length() > 0) {
                    // After trimming, the new length is the index of the box that held the removed
                    // digit; for example, going from 3 digits to 2 clears pinBoxes[2]. Nothing
                    // happens on an empty entry.
                    enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                    // The DEL has been pressed so we reset the last PIN box content
                    pinBoxes[enteredPin.length()].setText("");
                }
            }
        });

        pinBoxes = new TextView[maxPinLength];
        pinBoxes[0] = pinBox0;
        pinBoxes[1] = pinBox1;
        pinBoxes[2] = pinBox2;
        pinBoxes[3] = pinBox3;

        // Click handler for the digit buttons
        View.OnClickListener pinButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses made during the post-check lock are dropped.
                if (inputLocked) {
                    return;
                }

                // The digit comes from the pressed button's label, so this one listener serves all
                // ten digit buttons.
                Button button = (Button) v;
                // Normal case: append the digit and mark box length-1 with "8" (the third digit
                // fills pinBoxes[2]); checkPin acts once the fourth digit arrives.
                if (enteredPin.length() < maxPinLength) {
                    enteredPin += button.getText();
                    Log.v("PinView", "User entered " + enteredPin.length() + " digits");
                    pinBoxes[enteredPin.length() - 1].setText("8");
                    checkPin();
                } else {
                    // Reached when four digits are already held: the boxes are wiped and this
                    // digit starts a new entry in the first box, without calling checkPin.
                    pinBoxes[0].setText("");
                    pinBoxes[1].setText("");
                    pinBoxes[2].setText("");
                    pinBoxes[3].setText("");
                    enteredPin = "";

                    enteredPin += button.getText();
                    Log.v("PinView", "User entered " + enteredPin.length() + " digits");
                    pinBoxes[enteredPin.length() - 1].setText("8");

                }
            }
        };

        // Assign this click handler to each digit button
        button0.setOnClickListener(pinButtonClick);
        button1.setOnClickListener(pinButtonClick);
        button2.setOnClickListener(pinButtonClick);
        button3.setOnClickListener(pinButtonClick);
        button4.setOnClickListener(pinButtonClick);
        button5.setOnClickListener(pinButtonClick);
        button6.setOnClickListener(pinButtonClick);
        button7.setOnClickListener(pinButtonClick);
        button8.setOnClickListener(pinButtonClick);
        button9.setOnClickListener(pinButtonClick);

        // Restore activity's state
        if (savedInstanceState != null) {
            // Set the title bar and pin box contents
            titleView.setText(savedInstanceState.getString("titleText"));
            // Rebuilds enteredPin and marks one box with "8" per saved character, so the box count
            // and the length agree for later deletes and checks.
            enteredPin = savedInstanceState.getString("userEntered");
            if (!enteredPin.isEmpty() && enteredPin.length() > 0) {
                for (int index = 0; index < enteredPin.length(); ++index) {
                    Log.d(TAG, "Restoring pin box " + index);
                    pinBoxes[index].setText("8");
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recordswitcher, menu);
        // Manipulate the context to add space for Image view to be centralised
        // get the drawable width
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_back_purple);
        // The back-arrow bitmap's pixel width is added to 48 dp in pixels; for example, a 72 px
        // bitmap at density 3.0 gives 144 + 72 = 216 px.
        int toolbarBackButtonWidthInPx = bitmap.getWidth();

        // Width of the toolbar back button plus padding, in pixels
        spaceWidth = dpToPx(48) + toolbarBackButtonWidthInPx;

        // Setup the space view to use the spaceWidth
        View view = new View(getApplicationContext());
        // An empty view of that width at full height becomes the action view of the space menu
        // item, reserving matching room on the right of the bar.
        view.setLayoutParams(new ViewGroup.LayoutParams(spaceWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        MenuItem space = menu.findItem(R.id.space);
        space.setActionView(view);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.mnuAddSite) {
            // Add-site opens CodeInputActivity with select=1 on top of this screen.
            Intent select = new Intent(this, CodeInputActivity.class);
            select.putExtra("select", 1);
            startActivity(select);
            return true;
        }
        // Home runs the same exit logic as back and then still falls through to the base handler.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Check entered pin against password
     */
    protected void checkPin() {
        // Any length other than four is ignored; the digit listener calls this after every append.
        if (enteredPin.length() == maxPinLength) {
            // Check if we need to get the pin or validate it
            PinManager pinManager = PinManager.getInstance();
            if (pinManager.getMode() == PinMode.CHANGEPASSWORD) {
                // No pending PIN yet: this entry becomes the pending one, the title switches to
                // the confirm prompt, and the keypad is locked and cleared so the user types the
                // PIN again.
                if (pinManager.isPinUnset()) {
                    pinManager.setPin(enteredPin);
                    titleView.setText(getResources().getString(R.string.pin_code_text_confirm_text2));
                    Toast.makeText(this, getApplicationContext().getResources().getString(R.string.title_please_confirm_pwd), Toast.LENGTH_SHORT).show();
                    // Disable input briefly

                    inputLocked = true;
                    new ClearPinTask().execute("");
                } else if (pinManager.clearPinIfMatches(enteredPin)) {
                    // The second entry matched the pending one through clearPinIfMatches.
                    Log.v("PinView", "Correct PIN");

                    //Remove the settings if there is any present already
                    PhrDatabaseHelper dbHelper = PhrDatabaseHelper.getInstance(this);
                    // Any existing PINCODE row for this account is deleted by its index, so the
                    // account ends with a single PINCODE row.
                    ListItem foundAccountPin = dbHelper.getAccountSetting(AccountManager.getInstance().getAccountId(), "PINCODE");
                    if (!foundAccountPin.isUnset()) {
                        dbHelper.deleteAccountSetting(foundAccountPin.getIndex());
                    }

                    // Add it to the database
                    ListItem pin = new ListItem();
                    pin.setAccountId(AccountManager.getInstance().getAccountId());
                    pin.setName("PINCODE");
                    // The PIN is stored only in the form KeyStoreHelper.encrypt returns with
                    // "instantPHR" as its first argument, keyed by the account id as position.
                    pin.setSubtitle(KeyStoreHelper.getInstance().encrypt("instantPHR", enteredPin));
                    dbHelper.insertAccountSetting(pin);
                    ReadingDetails readingDetails = AccountManager.getInstance().getCurrentAccount();
                    // The account's unit field is set to "Registered" and written back through
                    // updateAccount.
                    readingDetails.setUnit("Registered");
                    dbHelper.updateAccount(readingDetails);

                    finish();
                    // With exitRequested the screen just closes; otherwise GetStartedActivity
                    // opens with the new account id.
                    if (!exitRequested) {
                        Intent getStarted = new Intent(this, GetStartedActivity.class);
                        getStarted.putExtra("newId", AccountManager.getInstance().getAccountId());
                        getStarted.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(getStarted);
                    }
                } else {
                    // Mismatch: a toast, a 300 ms vibration, a return to the first-entry prompt,
                    // and setPin(null) to drop the pending PIN before the timed clear.
                    Toast.makeText(this, getApplicationContext().getResources().getString(R.string.title_password_mismatch), Toast.LENGTH_SHORT).show();

                    // Vibrate
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(300);

                    // Wrong PIN
                    titleView.setText(getResources().getString(R.string.pin_code_text_confirm_text1));
                    helpText.setVisibility(View.GONE);

                    inputLocked = true;
                    Log.v("PinView", "Wrong PIN");
                    pinManager.setPin(null);
                    new ClearPinTask().execute("");
                }
            } else if (pinManager.getMode() == PinMode.VALIDATIONMODE) {
                // Validation checks the digits against the current account's stored PIN; on
                // success MainActivity opens with first=true and CLEAR_TOP.
                if (pinManager.checkPin(enteredPin, AccountManager.getInstance().getAccountId(), this)) {
                    Log.v("PinView", getApplicationContext().getResources().getString(R.string.title_correct_pin));
                    finish();
                    Intent main = new Intent(this, MainActivity.class);
                    main.putExtra("first", true);
                    main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(main);
                } else {
                    // A wrong PIN locks input, drops any pending PIN and lets ClearPinTask empty
                    // the boxes for another try.
                    Toast.makeText(this, getApplicationContext().getResources().getString(R.string.title_wrong_pwd_try_again), Toast.LENGTH_SHORT).show();
                    inputLocked = true;
                    Log.v("PinView", "Wrong PIN");
                    pinManager.setPin(null);
                    new ClearPinTask().execute("");
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        // Saves the partial digits and the current title so that onCreate can restore both after
        // recreation.
        savedState.putString("userEntered", enteredPin);
        savedState.putString("titleText", titleView.getText().toString());
    }

    @Override
    public void onBackPressed() {
        // Back always discards PinManager's pending PIN first, whichever branch follows.
        PinManager.getInstance().clearPin();
        if (!showingHelp) {
            if (PinManager.getInstance().getMode() == PinMode.CHANGEPASSWORD && exitRequested) {
                finish();
            } else {
                finish();
                AccountManager.getInstance().clear();
                Intent getAccounts = new Intent(PinEntryActivity.this, SelectAccountActivity.class);
                getAccounts.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(getAccounts);
            }
            // super.onBackPressed() runs after finish() or after the account list has been
            // launched.
            super.onBackPressed();
        } else {
            // In help mode, back rebuilds the activity with recreate(), so the keypad layout and
            // its listeners are set up again.
            showingHelp = false;
            recreate();
        }
    }

    // DP to PX conversion
    public int dpToPx(int dp) {
        float density = this.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 48 dp at density
        // 1.33 is 63.84 + 0.5 = 64.34, which gives 64.
        return (int) (dp * density + 0.5f);
    }


    /**
     * Waits off the UI thread, then resets the keypad on the UI thread; the lock set before
     * execute keeps digits out until resetPin clears it.
     */
    private class ClearPinTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... commands) {
            return delay(commands);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            resetPin(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }

        protected String delay(String... params) {

            // Two 200 ms sleeps give about 400 ms in total; an interrupt is printed and the loop
            // continues, so the wait can end early.
            for (int i = 0; i < 2; ++i) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return "Executed";
        }

        protected void updateProgress(Void... values) {

        }

        /**
         * Runs on the UI thread through onPostExecute and ignores the result string.
         */
        protected void resetPin(String result) {
            // Set the pin boxes to be empty
            pinBoxes[0].setText("");
            pinBoxes[1].setText("");
            pinBoxes[2].setText("");
            pinBoxes[3].setText("");

            // Re-init entered values
            enteredPin = "";

            // Re-enable input
            inputLocked = false;
        }
    }


    private void showProgress() {

        // AppFlags.isServiceEnabled selects a themed, non-cancelable small spinner; otherwise a
        // default dialog with the please-wait text is used.
        if (AppFlags.isServiceEnabled) {
            progressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.show();
        } else {
            // Otherwise use the default progress dialog with a message
            progressDialog = ProgressDialog.show(this, "", getApplicationContext().getResources().getString(R.string.title_please_wait));
            progressDialog.show();
        }
    }

}
