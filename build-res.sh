#!/usr/bin/env bash
# Maven runs this before compiling. It puts each AAR's classes on the class path (test AARs on the
# test class path), links the app's, Capacitor's and the AARs' resources with Debian's aapt into one
# resource table with R.java for every package, and tells Robolectric where the result lies.
set -euo pipefail
cd "$(dirname "$0")"
# What the build needs and a clean checkout lacks: Debian's aapt and framework resources, and Capacitor.
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update && apt-get install -y aapt android-framework-res unzip
fi
[ -d node_modules/@capacitor/android ] || npm ci
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  out=$t/classes
  [[ $aar == $t/aar-test/* ]] && out=$t/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
  if [ -d "$d/res" ] && [ $out = $t/classes ]; then
    # aapt 10 does not know the <id name="x"/> shorthand.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $packages \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=id.velvedor.nusago
PROPERTIES
