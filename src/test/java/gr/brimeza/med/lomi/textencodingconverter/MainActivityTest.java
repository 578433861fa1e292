/*
 * Robolectric tests that drive MainActivity through its button, switch, menu and file browser, and
 * then check the bytes left on the shadowed external storage. The helpers grant the storage
 * permission and build the activity, write sample files into a DIR folder there, and open the
 * browser to click items by name. After each click they idle the main looper, so the work the
 * click posts finishes before the asserts. Each test marks storage as mounted before start,
 * because the browser test without storage expects no dialog, only a toast.
 */
package gr.brimeza.med.lomi.textencodingconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The tests only compare files against this text's getBytes in UTF-8 or the single-byte
     * charset, so the text must encode fully in both.
     */
    static final String GREEK = "Καλημέρα σας, αυτό είναι ένα απλό κείμενο στα ελληνικά για τη δοκιμή της μετατροπής. "
            + "Η γλώσσα έχει πολλά φωνήεντα και τα άρθρα το, τα, της, των εμφανίζονται συχνά.\n";
    static final String RUSSIAN = "Добрый день, это простой текст на русском языке для проверки преобразования. "
            + "В нём есть слова, которые встречаются часто: и, в, не, на, что, с.\n";

    /**
     * Because the permission is granted before setup, the activity shows its encoding line right
     * after start. In the first test, without this grant, that line stays empty until
     * onRequestPermissionsResult.
     */
    static MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static File dir() {
        // mkdirs returns false once the folder exists, so calling this repeatedly is harmless. The
        // browsing test shows the browser opens in this folder.
        File dir = new File(Environment.getExternalStorageDirectory(), "DIR");
        dir.mkdirs();
        return dir;
    }

    /**
     * A name may hold a subfolder, as "sub/d.txt", and that subfolder has to be made first.
     */
    static File write(String name, byte[] bytes) throws Exception {
        File file = new File(dir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog openBrowser(MainActivity activity) {
        activity.findViewById(R.id.fil_btn).performClick();
        // This gives null when no dialog was shown, which the unmounted-storage test relies on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<CharSequence> items(AlertDialog dialog) {
        return Arrays.asList(shadowOf(dialog).getItems());
    }

    static void click(AlertDialog dialog, String name) {
        // Clicks by position, found from the listed names, so a name not shown by the browser
        // gives -1.
        shadowOf(dialog).clickOnItem(items(dialog).indexOf(name));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pick(MainActivity activity, String name) {
        click(openBrowser(activity), name);
    }

    static void answer(int button) {
        // This acts on the newest dialog, which after a pick is the confirmation prompt, not the
        // browser.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAsksForStorageAndShowsTheEncodingOnceGranted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals("", text(activity, R.id.logtxt));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request code and permissions are passed back exactly as they were asked for, so the
        // result reaches the same request.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("ISO-8859-7 Greek", text(activity, R.id.logtxt));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedStorageClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void browsingListsFoldersAndTextFilesAndMovesBetweenFolders() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        write("a.txt", new byte[0]);
        write("b.srt", new byte[0]);
        write("c.doc", new byte[0]);
        new File(dir(), "sub").mkdir();
        write("sub/d.txt", new byte[0]);
        MainActivity activity = start();

        AlertDialog dialog = openBrowser(activity);
        assertEquals(dir().getPath(), shadowOf(dialog).getTitle().toString());
        // The folder, the listed files and ".." all appear, in sorted order, while "c.doc" is left
        // out by the ending filter.
        assertEquals(Arrays.asList("..", "a.txt", "b.srt", "sub"), items(dialog));
        click(dialog, "sub");
        // Entering "sub" opens a fresh dialog, so the newest dialog has to be fetched again.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("..", "d.txt"), items(dialog));
        click(dialog, "..");
        assertEquals(dir().getPath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void fileButtonWithoutStorageShowsNotMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = start();
        // Unmounting only after start means the start works as usual, and only the button press
        // finds no storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(openBrowser(activity));
        assertEquals(activity.getString(R.string.notmounted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedUtf8FileIsConvertedToTheAnsiEncodingAndKeptAsOrig() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = write("sub.srt", GREEK.getBytes("UTF-8"));
        MainActivity activity = start();

        pick(activity, "sub.srt");
        assertArrayEquals(GREEK.getBytes("ISO-8859-7"), Files.readAllBytes(file.toPath()));
        // The original bytes are kept beside the file, named without the extension plus
        // ".orig.txt": "sub.srt" becomes "sub.orig.txt".
        assertArrayEquals(GREEK.getBytes("UTF-8"), Files.readAllBytes(new File(dir(), "sub.orig.txt").toPath()));
        assertTrue(text(activity, R.id.jobstxt).contains("Converted to ISO-8859-7:" + file.getAbsolutePath()));
    }

    @Test
    public void switchConvertsFromTheAnsiEncodingToUtf8() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = write("greek.txt", GREEK.getBytes("ISO-8859-7"));
        MainActivity activity = start();

        // Flipping the switch reverses the direction, so the single-byte file is read as
        // ISO-8859-7 and written back as UTF-8.
        activity.findViewById(R.id.encbtn).performClick();
        pick(activity, "greek.txt");
        assertArrayEquals(GREEK.getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void menuChoiceIsShownStoredAndUsed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = write("ru.txt", RUSSIAN.getBytes("UTF-8"));
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.oenc5);
        assertEquals("ISO-8859-5 Cyrillic", text(activity, R.id.logtxt));
        pick(activity, "ru.txt");
        assertArrayEquals(RUSSIAN.getBytes("ISO-8859-5"), Files.readAllBytes(file.toPath()));
        // start() builds a second activity, so seeing the Cyrillic label there shows the menu
        // choice was stored, not only shown.
        assertEquals("ISO-8859-5 Cyrillic", text(start(), R.id.logtxt));
    }

    @Test
    public void otherOrUnsureGuessAsksFirst() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = write("greek.txt", GREEK.getBytes("ISO-8859-7"));
        File orig = new File(dir(), "greek.orig.txt");
        MainActivity activity = start();

        pick(activity, "greek.txt");
        // A file already in ISO-8859-7 brings up a mismatch prompt naming the charset found. The
        // negative button leaves the bytes as they are and writes no ".orig.txt".
        assertEquals(activity.getString(R.string.mismatch) + "ISO-8859-7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertArrayEquals(GREEK.getBytes("ISO-8859-7"), Files.readAllBytes(file.toPath()));
        assertFalse(orig.exists());

        pick(activity, "greek.txt");
        answer(AlertDialog.BUTTON_POSITIVE);
        // After the positive button the kept copy holds the bytes from before conversion.
        assertArrayEquals(GREEK.getBytes("ISO-8859-7"), Files.readAllBytes(orig.toPath()));

        write("empty.txt", new byte[0]);
        pick(activity, "empty.txt");
        // An empty file gives the unknown-encoding prompt, with UTF-8 as the guess.
        assertEquals(activity.getString(R.string.unknownenc) + "UTF-8", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void onlyTxtAndSrtExtensionsAreConvertedIgnoringCase() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File other = write("notes_txt", GREEK.getBytes("UTF-8"));
        File upper = write("NOTES.TXT", GREEK.getBytes("UTF-8"));
        MainActivity activity = start();

        pick(activity, "notes_txt");
        // "notes_txt" ends in "txt" but has no dot, so the activity logs it as invalid and leaves
        // its bytes unchanged. "NOTES.TXT" is converted despite its upper-case ending.
        assertTrue(text(activity, R.id.jobstxt).contains(activity.getString(R.string.invalidfile) + "notes_txt"));
        assertArrayEquals(GREEK.getBytes("UTF-8"), Files.readAllBytes(other.toPath()));

        pick(activity, "NOTES.TXT");
        assertArrayEquals(GREEK.getBytes("ISO-8859-7"), Files.readAllBytes(upper.toPath()));
    }
}
