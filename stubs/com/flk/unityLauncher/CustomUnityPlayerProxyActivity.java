// Stand-in for the Unity player.
package com.flk.unityLauncher;

public class CustomUnityPlayerProxyActivity extends android.app.Activity {
}
