/*
 * Converts a chosen txt or srt file between UTF-8 and a user-picked encoding, keeping the old
 * bytes as a ".orig.txt" backup beside it. On Android 6.0 and up, setupUi runs only once
 * write-storage permission is held; it loads the saved encoding, builds the file browser and ties
 * the switch to the direction of conversion. Picking a file runs ICU charset detection and
 * compares the guess with the source encoding; it then converts at once or asks first through a
 * yes/no dialog. The static fields inEnc, outEnc, ansiEnc and absolutePath are the state shared by
 * the switch, the menu, the file listener and that dialog.
 */
package gr.brimeza.med.lomi.textencodingconverter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * TEC Main Activity
 ***/

public class MainActivity extends Activity {

    /**
     * Log tag used only by the permission checks; other log calls use the class name or "Files".
     */
    static String TAG = "TEC-MAIN";
    /**
     * Source and target encodings; setupUi replaces these starting values from the switch state,
     * so they only hold until then.
     */
    static String inEnc = "UTF-8";
    static String outEnc = "ISO-8859-7";
    /**
     * The user-chosen non-UTF-8 encoding and its display label, loaded from preferences in setupUi
     * and replaced by the options menu.
     */
    static String ansiEnc = "";
    static String lansiEnc = "";
    /**
     * Path of the file awaiting a yes/no answer; it must be set before a dialog is shown, because
     * the dialog's yes button converts whatever this holds at click time.
     */
    static String absolutePath;
    /**
     * Rebuilt on each setupUi call, so its listeners point at the latest activity instance.
     */
    static  FileDialog fileDialog;
    /**
     * Shared by all three warning dialogs: yes converts absolutePath with the inEnc and outEnc
     * current at click time, and no only closes the dialog.
     */
    public DialogInterface.OnClickListener dialogClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Android 6.0 runtime permission request
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // On 6.0 and up, setupUi is reached through this check when permission is already
            // held, or later from onRequestPermissionsResult.
            isStoragePermissionGranted();
        }else{setupUi();}

        //alert
        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Other button codes, such as a neutral button, fall through and do nothing.
                    case DialogInterface.BUTTON_POSITIVE:
                        //convert anyway
                        changeEncoding(absolutePath, inEnc, outEnc);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        dialog.cancel();
                        break;
                }
            }
        };
    }


    /**
     * Generate and store our android xml interface
     */
    private void setupUi() {

        // open shared settings fot reading
        SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
        Resources res = getResources();
        // A missing or empty stored encoding falls back to ISO-8859-7 with the lenc7 label;
        // otherwise both the value and its label come from what the menu last committed.
        if (settings.getString("ANSIEncoding", "").equals("")) {
            ansiEnc = "ISO-8859-7";
            lansiEnc = res.getString(R.string.lenc7);
        } else {
            ansiEnc = settings.getString("ANSIEncoding", "");
            lansiEnc = settings.getString("ANSIEncodingLabel", "");
        }

        Log.d(this.getClass().getName(), "StoredPrefs :" + ansiEnc);


        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Create a new File browser instance with the /DIR directory and with only txt and srt files
            final File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
            fileDialog = new FileDialog(this, mPath);
            fileDialog.setFileEndsWith(new String[]{"txt", "srt"});

            //FileSelected Clicked
            Button filbtn = (Button) findViewById(R.id.fil_btn);
            filbtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Mount state is checked again at click time, since storage can be removed
                    // after setup.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        // File mode rather than directory mode, so a tap delivers a file to
                        // fileSelected.
                        fileDialog.setSelectDirectoryOption(false);
                        fileDialog.showDialog();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.notmounted, Toast.LENGTH_LONG).show();
                    }
                }
            });

            //an event wait for a filechange to fire
            fileDialog.addFileListener(new FileDialog.FileSelectedListener() {

                public void fileSelected(File file) {
                    // check if its the correct extension
                    Log.d(getClass().getName(), "selected file " + file.getAbsolutePath());
                    // The extension is lowercased first, so "Movie.SRT" passes as well as
                    // "movie.srt".
                    if (getFileExt(file.getName()).toLowerCase().equals("txt")
                            | (getFileExt(file.getName()).toLowerCase().equals("srt")))
                    {
                        try {
                            // open file and guess encoding
                            String enc = "";
                            try {
                                enc = readFileAsStringGuessEncoding(file.getAbsolutePath());
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // An empty result means ICU gave no match or a confidence of 50 or
                            // less; the user is then asked whether to convert anyway from the
                            // selected source encoding, which the message shows.
                            if (enc.equals("")) {
                                Log.w(getClass().getName(), "Cannot determine encoding automatically ");
                                absolutePath = file.getAbsolutePath();
                                new AlertDialog.Builder(MainActivity.this).setMessage(getResources().getString(R.string.unknownenc) + inEnc)
                                        .setPositiveButton(R.string.nai, dialogClickListener)
                                        .setNegativeButton(R.string.oxi, dialogClickListener).show();

                            } else {
                                Log.d(getClass().getName(), "Automatic encoding :" + enc);
                                // A substring test: a guess of "UTF-8" with inEnc "UTF-8" converts
                                // straight away, while a guess of "ISO-8859-1" with inEnc
                                // "ISO-8859-7" goes to the mismatch dialog.
                                if (enc.contains(inEnc)) {
                                    //write converted file
                                    changeEncoding(file, inEnc, outEnc);

                                    // check if guessed encoding is the same as output, if so give warning
                                    if (enc.equals(outEnc)) {
                                        Log.w(getClass().getName(), "The file is already in that encoding " + enc);
                                        absolutePath = file.getAbsolutePath();
                                        new AlertDialog.Builder(MainActivity.this).setMessage(getResources().getString(R.string.alreadythat) + enc)
                                                .setPositiveButton(R.string.nai, dialogClickListener)
                                                .setNegativeButton(R.string.oxi, dialogClickListener).show();

                                    }
                                } else {
                                    //encoding guess mismatch
                                    Log.w(getClass().getName(), "Encodings mismatch selected source encoding is " + inEnc + " while guessed is " + enc);
                                    absolutePath = file.getAbsolutePath();
                                    new AlertDialog.Builder(MainActivity.this).setMessage(getResources().getString(R.string.mismatch) + enc)
                                            .setPositiveButton(R.string.nai, dialogClickListener)
                                            .setNegativeButton(R.string.oxi, dialogClickListener).show();


                                }


                            }

                        } catch (IOException e) {
                            // A failed conversion is only logged here; changeEncoding has already
                            // restored the file and shown a toast when the copy itself fails.
                            e.printStackTrace();
                        }
                    } else
                    // wrong extension
                    {

                        // Rejected names are appended to the on-screen job log rather than shown
                        // as a toast.
                        TextView jobs = (TextView) findViewById(R.id.jobstxt);
                        jobs.setText(jobs.getText() + "\n" + getResources().getString(R.string.invalidfile) + file.getName());
                    }
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), R.string.notmounted, Toast.LENGTH_LONG).show();
        }

        // set the encodings from the switch state
        Switch sw = (Switch) findViewById(R.id.encbtn);
        // Checked means the saved encoding is read and UTF-8 is written; unchecked means the
        // reverse. The listener below and onOptionsItemSelected repeat this same mapping, so all
        // three must change together.
        if (sw.isChecked()) {
            inEnc = ansiEnc;
            outEnc = "UTF-8";
        } else {
            outEnc = ansiEnc;
            inEnc = "UTF-8";
        }

        TextView tview = (TextView) findViewById(R.id.logtxt);
        // Shows the encoding currently in use together with its label.
        tview.setText(ansiEnc + " " + lansiEnc);

        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    inEnc = ansiEnc;
                    outEnc = "UTF-8";
                } else {
                    outEnc = ansiEnc;
                    inEnc = "UTF-8";
                }
            }
        });

    }

    // convert
    protected void changeEncoding(String absolutePath, String inEncoding, String outEncoding) {
        // Wraps the File overload for the dialog listener, which cannot throw checked exceptions;
        // failures are only logged.
        File file = new File(absolutePath);
        try {
            changeEncoding(file, inEncoding, outEncoding);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // read and guess encoding using icu4j
    public String readFileAsStringGuessEncoding(String filePath) throws UnsupportedEncodingException {
        File fl = new File(filePath);
        // The whole file is read into one array sized from its length, then passed in full to the
        // detector.
        byte[] buffer = new byte[(int) fl.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(fl));
            try {
                in.readFully(buffer);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Read errors are logged and detection still runs on the buffer.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // check detection of encoding
        CharsetDetector detector = new CharsetDetector();
        detector.setText(buffer);
        CharsetMatch cm = detector.detect();
        if (cm != null) {
            Log.d(this.getClass().getName(), filePath + " guessed enc: " + cm.getName() + " conf: " + cm.getConfidence());
            // ICU confidence runs from 0 to 100; a score of exactly 50 is not enough, so at least
            // 51 is needed to accept the name.
            if (cm.getConfidence() > 50) {
                return cm.getName();
            }
        }
        return "";
    }

    //get file ext
    public static String getFileExt(String str) {
        // Takes everything after the last dot, so "a.b.txt" gives "txt" (dot=6). With no dot,
        // lastIndexOf gives -1, dot becomes 0 and the whole name is returned.
        int dot = str.lastIndexOf(".") + 1;
        int totalLength = str.length();
        return str.substring(dot, totalLength);
    }

    //strip file ext
    public static String stripFileExt(String filename) {
        // Cuts at the last dot, so "/sdcard/DIR/a.srt" becomes "/sdcard/DIR/a". A name with no dot
        // makes substring throw StringIndexOutOfBoundsException.
        return filename.substring(0, filename.lastIndexOf("."));
    }


    //parse file as file object
    public void changeEncoding(File file, String inEncoding, String outEncoding)
            throws IOException {

        Log.d("Files", "txt found converting");
        String abpath = file.getAbsolutePath();
        // Backups always end in ".orig.txt", even for srt input; "x.srt" is backed up as
        // "x.orig.txt".
        String baspath = stripFileExt(abpath);
        BufferedReader in;
        BufferedWriter out;

        // create File for original
        File origFile = new File(baspath + ".orig.txt");
        // Any earlier backup of the same name is removed first, so the rename below has a free
        // target.
        origFile.delete();
        // backup file orig
        if (file.renameTo(origFile)) {
            Log.d("Files", "backing up:  renamed to orig.txt");
            // we are creating a new txt file

            try {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(baspath + ".orig.txt"), inEncoding), 8192);
                try {
                    out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(abpath), outEncoding), 8192);
                    try {
                        int c;
                        // Copies one decoded char at a time until read returns -1; the 8192-char
                        // buffers keep this from hitting the disk for each char.
                        while ((c = in.read()) != -1) {
                            out.write(c);
                        }
                    } finally {
                        // Closing the writer flushes its buffer, so the converted file is complete
                        // only after this line.
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A failed copy puts the original back under its own name and tells the user before the
                // error is passed on.
                file.delete();
                // Removes any partial output and then moves the backup back to the original name.
                origFile.renameTo(file);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.convfailed) + file.getName(), Toast.LENGTH_LONG).show();
                throw e;
            }

            TextView jobs = (TextView) findViewById(R.id.jobstxt);
            // The job log line reports the static outEnc together with the converted path.
            jobs.setText(jobs.getText() + "\n" + getResources().getString(R.string.converted) + " " + outEnc + ":" + abpath);

        } else {
            // When the rename fails, nothing is written and the user sees no message; only this
            // log line records it.
            Log.d("Files", "failed on renaming to " + baspath + ".orig.txt");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }


    // the menu handler!

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        TextView tview = (TextView) findViewById(R.id.logtxt);

        Resources res = getResources();
        // Preferences are cleared and refilled on each pick, so only the last chosen encoding and
        // its label stay stored. An item that matches no case never commits, and the clear is then
        // dropped.
        SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
        // set settings for write
        SharedPreferences.Editor editor = settings.edit();
        // clear previous settings
        editor.clear();


        // do this stuff once something has been selected from the menu
        switch (item.getItemId()) {
            // Each case sets the working encoding and label, shows them, and persists both under
            // the keys setupUi reads at startup.
            case R.id.oenc1:
                ansiEnc = res.getString(R.string.enc1);
                lansiEnc = res.getString(R.string.lenc1);
                tview.setText(res.getString(R.string.enc1) + " " + res.getString(R.string.lenc1));
                editor.putString("ANSIEncoding", getResources().getString(R.string.enc1));
                editor.putString("ANSIEncodingLabel", getResources().getString(R.string.lenc1));
                editor.commit();
                break;
            case R.id.oenc5:
                ansiEnc = res.getString(R.string.enc5);
                lansiEnc = res.getString(R.string.lenc5);
                tview.setText(res.getString(R.string.enc5) + " " + res.getString(R.string.lenc5));
                editor.putString("ANSIEncoding", getResources().getString(R.string.enc5));
                editor.putString("ANSIEncodingLabel", getResources().getString(R.string.lenc5));
                editor.commit();
                break;
            case R.id.oenc6:
                ansiEnc = res.getString(R.string.enc6);
                lansiEnc = res.getString(R.string.lenc6);
                tview.setText(res.getString(R.string.enc6) + " " + res.getString(R.string.lenc6));
                editor.putString("ANSIEncoding", getResources().getString(R.string.enc6));
                editor.putString("ANSIEncodingLabel", getResources().getString(R.string.lenc6));
                editor.commit();
                break;
            case R.id.oenc7:
                ansiEnc = res.getString(R.string.enc7);
                lansiEnc = res.getString(R.string.lenc7);
                tview.setText(res.getString(R.string.enc7) + " " + res.getString(R.string.lenc7));
                editor.putString("ANSIEncoding", getResources().getString(R.string.enc7));
                editor.putString("ANSIEncodingLabel", getResources().getString(R.string.lenc7));
                editor.commit();
                break;
            case R.id.oenc8:
                ansiEnc = res.getString(R.string.enc8);
                lansiEnc = res.getString(R.string.lenc8);
                tview.setText(res.getString(R.string.enc8) + " " + res.getString(R.string.lenc8));
                editor.putString("ANSIEncoding", getResources().getString(R.string.enc8));
                editor.putString("ANSIEncodingLabel", getResources().getString(R.string.lenc8));
                editor.commit();
                break;
            case R.id.oenc11:
                ansiEnc = res.getString(R.string.enc11);
                lansiEnc = res.getString(R.string.lenc11);
                tview.setText(res.getString(R.string.enc11) + " " + res.getString(R.string.lenc11));
                editor.putString("ANSIEncoding", getResources().getString(R.string.enc11));
                editor.putString("ANSIEncodingLabel", getResources().getString(R.string.lenc11));
                editor.commit();
                break;
        }
        // Recomputes the direction from the switch so a new ansiEnc takes effect at once, without
        // toggling the switch.
        Switch sw = (Switch) findViewById(R.id.encbtn);

        if (sw.isChecked()) {
            inEnc = ansiEnc;
            outEnc = "UTF-8";
        } else {
            outEnc = ansiEnc;
            inEnc = "UTF-8";
        }

        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isStoragePermissionGranted() {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Calls setupUi and returns true only when permission is already granted; otherwise it
            // starts the request, and setupUi waits for the result callback.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
                setupUi();
                return true;
            } else {

                Log.v(TAG,"Permission is revoked");
                // Request code 1 must match the case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            // This branch never calls setupUi; onCreate calls it directly below Android 6.0.
            Log.v(TAG,"Permission is granted");

            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:   {
            // An empty result array, as when the request is interrupted, counts as a denial, and
            // the activity closes without building the UI.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupUi();
                } else {
                    finish();
                }
                return;
            }

        }
    }
}
