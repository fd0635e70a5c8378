// Stand-in for the game engine's player activity, the launch activity that the restart opens; the engine is not part of this project.
package com.unity3d.player;

import android.app.Activity;

/**
 * The body is empty here, whereas Unity's activity creates its player view in onCreate.
 */
public class UnityPlayerActivity extends Activity {
}
