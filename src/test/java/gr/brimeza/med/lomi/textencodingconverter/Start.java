/*
 * Prints how the app looks just after launch under Robolectric, asserting nothing. It finds the
 * launcher activity through the package manager, builds it with the launch intent and grants
 * whatever permission it asks for. It then prints the title, the button, the switch and its state,
 * the encoding and jobs lines, and each options menu title.
 */
package gr.brimeza.med.lomi.textencodingconverter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.Menu;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start: launches the app in Robolectric as a phone would, through its manifest's
 * launcher entry, grants the storage permission it asks for and prints what the screen shows.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Storage is marked mounted before the activity is built, as in the other tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // The package manager gives the intent of the launcher entry in the manifest, so its
        // component names the activity a phone would open.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher activity: " + launch.getComponent().getClassName());
        // The class is loaded by that name, so whichever activity the manifest marks is the one
        // started, with the same intent.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Asks for: " + String.join(", ", request.requestedPermissions) + " (request " + request.requestCode + "); granted");
        // The grant covers exactly the permissions requested, and the same request code goes back
        // to the result handler.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        System.out.println("Title: " + activity.getTitle());
        System.out.println("Button: " + ((TextView) activity.findViewById(R.id.fil_btn)).getText());
        Switch sw = (Switch) activity.findViewById(R.id.encbtn);
        System.out.println("Switch: " + sw.getText() + " [" + (sw.isChecked() ? "on" : "off") + "]");
        System.out.println("Encoding: " + ((TextView) activity.findViewById(R.id.logtxt)).getText());
        System.out.println("Jobs: " + ((TextView) activity.findViewById(R.id.jobstxt)).getText());
        // RoboMenu is a menu not tied to any screen, and onCreateOptionsMenu fills it directly, so
        // its items can be counted and read here.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
    }
}
