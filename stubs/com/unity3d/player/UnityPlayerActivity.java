// Stand-in for the Unity engine's player activity, which is a whole engine and is not rebuilt
// here. It is a plain Activity, so that PrivacyActivity can start the game; it goes on the test
// class path only.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty body, so nothing runs, unlike Unity's class, which creates a UnityPlayer in onCreate.
 */
public class UnityPlayerActivity extends Activity {
}
