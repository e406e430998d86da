#!/usr/bin/env bash
# Build step run by Maven before compiling: unpacks the AARs' classes, compiles the app's and its
# libraries' resources with Debian's aapt (R classes for the libraries only, as the app keeps its own
# R.java), gathers the assets and tells Robolectric where they are. $1 is the hotel server's origin, $2 an
# optional embedded web export (its assets/ folder is bundled); the tests read stubs/embedded apart.
set -e
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/assets"; mkdir -p "$t/classes" "$t/generated-sources/r" "$t/assets/public" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for f in "$t"/aar/*.aar; do
  a=${f%.aar}; rm -rf "$a"; unzip -qo "$f" -d "$a"
  [ -f "$a/classes.jar" ] && unzip -qo "$a/classes.jar" -d "$t/classes"
  [ -d "$a/res" ] || continue
  # aapt 1 reads neither <id name=".."/> nor API 31's android:lStar.
  find "$a/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/ android:lStar="[^"]*"//g' -e '/"android:lStar"/d' {} +
  res+=(-S "$a/res") pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)
done
cp -r src/main/assets/. $cap/assets/native-bridge.js ${2:+"$2/assets/."} "$t/assets/"
jar cfM "$t/embedded.ap_" -C stubs/embedded .
# With an embedded export the app is served from its assets on https://localhost, else from the origin.
server=",\"server\":{\"url\":\"$1\"}"; [ -z "$2" ] || server=
printf '{"appId":"com.welvator.smarthotel","appName":"WELVATOR","webDir":"public"%s}\n' \
  "$server" > "$t/assets/capacitor.config.json"
# The API 29 framework that aapt links against has no remoteMessaging service type.
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
# "_" folders are the export's :param routes, which aapt skips by default.
aapt package -f -m --auto-add-overlay --ignore-assets '!.svn:!.git:.*:!*~' --extra-packages "$pkgs" -M "$t/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
rm "$t/generated-sources/r/com/welvator/smarthotel/R.java"
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/assets" "$t/resources.ap_" \
  > "$t/test-classes/com/android/tools/test_config.properties"
