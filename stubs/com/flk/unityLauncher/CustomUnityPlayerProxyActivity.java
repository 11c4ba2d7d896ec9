// Stand-in for the Unity player, which is not rebuilt.
package com.flk.unityLauncher;

public class CustomUnityPlayerProxyActivity extends android.app.Activity {
}
