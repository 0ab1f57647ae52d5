#!/bin/sh
# Abre los AAR que copió Maven, pone sus clases en target/classes y enlaza con el aapt de Debian
# el manifiesto, res/ y assets/ del proyecto junto con los res/ de los AAR en el APK de recursos
# que carga Robolectric. Uso: recursos.sh <dir de los AAR> <dir base> <dir de salida de R>
set -e
AAR="$1"; BASE="$2"; RDIR="$3"; OBJ="$BASE/target"
cd "$AAR"
for f in *.aar; do
  d="${f%.aar}"
  [ -d "$d" ] && continue
  python3 -m zipfile -e "$f" "$d"
  # aapt 1 no conoce <id name=".."/> ni android:lStar (el framework-res de Debian es anterior).
  [ -f "$d/res/values/values.xml" ] && sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml"
done
mkdir -p "$OBJ/classes" "$RDIR"
for j in */classes.jar */libs/*.jar; do
  [ -f "$j" ] && (cd "$OBJ/classes" && unzip -qqon "$AAR/$j" -x 'META-INF/*')
done
S=""; P=""
for d in */; do
  d="${d%/}"
  [ -d "$d/res" ] || continue
  S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$BASE/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$BASE/src/main/res" $S \
  -A "$BASE/src/main/assets" --extra-packages "${P#:}" -J "$RDIR" -F "$OBJ/recursos.ap_"
# Estos dos R son archivos del proyecto y quedan como están.
rm -rf "$RDIR/com/app/future/R.java" "$RDIR/androidx/recyclerview"
mkdir -p "$OBJ/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.app.future\n' \
  "$OBJ/recursos.ap_" "$BASE/src/main/AndroidManifest.xml" "$BASE/src/main/assets" \
  > "$OBJ/test-classes/com/android/tools/test_config.properties"
