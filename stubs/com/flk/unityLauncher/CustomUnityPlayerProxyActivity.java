// Stand-in for the Unity player, not rebuilt.
package com.flk.unityLauncher;

public class CustomUnityPlayerProxyActivity extends android.app.Activity {
}
