/*
 * Robolectric tests of two PopupManager entry points on a bare activity. The first shows the
 * upgrade dialog and presses its positive button. It expects a store VIEW intent and then a new
 * dialog on screen, so the prompt stays up after the user returns. The second gives the package a
 * signature through the shadow package manager, then expects checkForAds to return false and
 * finish the activity.
 */
package com.obvorix.common.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PopupManagerTest {

    @Test
    public void upgradeDialogOpensStoreAndComesBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PopupManager.ShowNonCancelllableUpgradeDialog(activity, "Update", "A new version is out", "Upgrade", "com.example.game");
        // The dialog is shown through the main looper, so it exists only after the queue has been
        // drained.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Not cancellable, so back or a touch outside cannot dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity removes the intent it returns, so this is the one the button
        // click started.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The referrer value is URL-encoded, so its '=' appears as %3D.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game&referrer=utm_source%3Dupgrade",
                store.getDataString());
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A different dialog that is showing proves the prompt is raised again after the store
        // opens.
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void signatureCheckRefusesABuildWithAnotherSignature() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The code under test sees these signatures when it asks the package manager for this
        // app's signing info.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02, 0x03})};
        int[] part = {0x41, 0x42, 0x43};

        // One array fills several arguments. The check must reject this signature by returning
        // false.
        assertFalse(PopupManager.checkForAds(activity, part, new int[] {0x44}, part, part, part, part, part, 0));
        assertTrue(activity.isFinishing());
    }
}
