#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks every AAR in its own folder, puts its jars on
# the class path, makes R for the app and the AARs with aapt, and tells Robolectric where the
# manifest and the linked resources are.
# Arguments: project folder, framework-res.apk for aapt's -I.
set -e
base=$1
framework=$2
rm -rf aar-unpacked
mkdir -p aar-unpacked classes test-classes/com/android/tools generated-sources/r
res=''
pkgs=''
for f in $(find aar -name '*.aar'); do
  d=aar-unpacked/${f#aar/}
  d=${d%.aar}
  mkdir -p "$d"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# Robolectric's own AAR (androidx.test:monitor): its classes go on the test class path.
for f in $(find test-aar -name '*.aar'); do
  unzip -qo -p "$f" classes.jar > monitor.jar
  unzip -qo monitor.jar -d test-classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" $res --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ixnodex.platform.shalou\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
