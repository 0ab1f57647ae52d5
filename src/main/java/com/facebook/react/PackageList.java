package com.facebook.react;

import android.app.Application;
import com.facebook.react.shell.MainPackageConfig;
import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;
import java.util.Arrays;

// Lo que generaría el autoenlazado de React Native: ninguna biblioteca nativa más está enlazada.
public class PackageList {
  private final Application application;
  private final MainPackageConfig mConfig;

  public PackageList(Application application, MainPackageConfig config) {
    this.application = application;
    mConfig = config;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage(mConfig)));
  }
}
