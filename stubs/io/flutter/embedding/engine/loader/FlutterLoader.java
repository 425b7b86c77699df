// Stands in for Flutter's Android embedding (FlutterLoader), which no registry here serves.
package io.flutter.embedding.engine.loader;

/** Maps a Flutter asset name to its path in the app's assets, where Flutter puts it. */
public final class FlutterLoader {
  public String getLookupKeyForAsset(String asset) {
    return "flutter_assets/" + asset;
  }

  /** An asset of a package lives under packages/<package>/ in flutter_assets. */
  public String getLookupKeyForAsset(String asset, String packageName) {
    return getLookupKeyForAsset("packages/" + packageName + "/" + asset);
  }
}
