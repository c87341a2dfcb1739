/*
 * Plays the app activity's side for PopupManager in two steps. First it shows the upgrade dialog,
 * advances the main looper so the dialog appears, presses its positive button and prints the
 * intent that started and whether a new dialog is now showing. Then it gives the package a
 * one-certificate signature and calls checkForAds, printing the result and whether the activity
 * was finished.
 */
package com.obvorix.common.utilities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.Signature;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does the app activity's part: shows the upgrade dialog and presses its button, then runs the
 * signature check on a build signed with a certificate the keys do not describe.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupManagerExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The last argument is this activity's own package name, which the positive button is
        // expected to open.
        PopupManager.ShowNonCancelllableUpgradeDialog(activity, "Update available",
                "Please upgrade to keep playing.", "Upgrade", activity.getPackageName());
        // Runs pending main-looper tasks so a dialog posted rather than shown directly is visible
        // to getLatestDialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("dialog shown: " + dialog.isShowing() + ", cancellable: " + shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any dialog re-shown after the click appear before the check below.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("button opened: " + shadowOf(activity).getNextStartedActivity().getDataString());
        // True only if the latest dialog is a different instance from the one clicked and is
        // showing.
        System.out.println("dialog shown again: " + (ShadowAlertDialog.getLatestDialog() != dialog
                && ShadowAlertDialog.getLatestDialog().isShowing()));

        // Replaces the package's signatures in the shadow package manager with a single
        // certificate made from the given bytes, so checkForAds reads that certificate.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature("3082019a30820103a0030201020204".getBytes())};
        // One array is passed in all seven array slots, with 0 as the final argument.
        int[] part = {0x4d, 0x49, 0x49};
        boolean accepted = PopupManager.checkForAds(activity, part, part, part, part, part, part, part, 0);
        System.out.println("signature accepted: " + accepted + ", activity finishing: " + activity.isFinishing());
    }
}
