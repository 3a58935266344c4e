// Stand-in for solid.ren.skinlibrary.base.SkinBaseApplication (Android-Skin-Loader skin library), which
// IgmApplication extends: the app uses no skins, so it is a plain Application.
package solid.ren.skinlibrary.base;

import android.app.Application;

public class SkinBaseApplication extends Application {
}
