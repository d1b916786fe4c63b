/*
 * Checks under Robolectric that launching the app shows a privacy-policy dialog and starts the
 * game activity only after the user agrees. Each test launches through the launch intent and
 * presses dialog buttons via click. It then checks the PlayerPrefs preferences and the activity's
 * started intents. Consent lives as the PrivacyAcceptedKey boolean there, which the double-launch
 * tests rely on persisting between launches.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    /** Starts the app as the launcher does: from the package manager's launch intent. */
    private PrivacyActivity launch(){
        Context context=RuntimeEnvironment.getApplication();
        Intent intent=context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails early if the manifest's launcher entry is not PrivacyActivity, since every later
        // check assumes launches go through it.
        assertEquals(PrivacyActivity.class.getName(),intent.getComponent().getClassName());
        // setup() runs the lifecycle through resume, so any dialog opened during startup is
        // showing when this returns.
        return Robolectric.buildActivity(PrivacyActivity.class,intent).setup().get();
    }

    /**
     * Presses a DialogInterface button constant on the latest dialog and returns that dialog.
     */
    private static AlertDialog click(int which){
        AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        // Idling ensures anything the click handler posted to the main thread has run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static SharedPreferences playerPrefs(){
        return RuntimeEnvironment.getApplication().getSharedPreferences("PlayerPrefs",Context.MODE_PRIVATE);
    }

    @Test
    public void firstLaunchShowsThePolicyUntilAChoiceIsMade(){
        PrivacyActivity activity=launch();
        AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提示",shadowOf(dialog).getTitle().toString());
        assertEquals("拒绝",dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("同意",dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The dialog's view is a WebView whose last loadData call holds the policy HTML and mime
        // type.
        ShadowWebView.LoadData policy=shadowOf((WebView)shadowOf(dialog).getView()).getLastLoadData();
        assertEquals("text/html; charset=utf-8",policy.mimeType);
        assertTrue(policy.data.endsWith("客服邮箱：support@mail.example"));
        // Back must leave the dialog open; with no choice made nothing is stored and nothing
        // starts.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(playerPrefs().contains("PrivacyAcceptedKey"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusingFinishesAndAsksAgainNextLaunch(){
        PrivacyActivity activity=launch();
        AlertDialog refused=click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(playerPrefs().contains("PrivacyAcceptedKey"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Without stored consent a relaunch builds a fresh dialog, distinct from the refused one.
        launch();
        AlertDialog again=ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(refused,again);
        assertTrue(again.isShowing());
    }

    @Test
    public void agreeingStoresConsentAndStartsTheGame(){
        PrivacyActivity activity=launch();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(playerPrefs().getBoolean("PrivacyAcceptedKey",false));
        Intent game=shadowOf(activity).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity",game.getComponent().getClassName());
        // Resolving through the package manager confirms the manifest declares the game activity.
        assertEquals(UnityPlayerActivity.class.getName(),
                activity.getPackageManager().resolveActivity(game,0).activityInfo.name);
    }

    @Test
    public void launchAfterConsentStartsTheGameAtOnce(){
        launch();
        AlertDialog agreed=click(DialogInterface.BUTTON_POSITIVE);
        PrivacyActivity activity=launch();
        // The latest dialog is still the agreed one, so the second launch showed none.
        assertSame(agreed,ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("com.unity3d.player.UnityPlayerActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
