#!/usr/bin/env bash
# Unpacks target/aars/*.aar, links resources with aapt, writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD T=$PWD/target RES=${PING_RES:-src/main/res}
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt v1 (API 29) knows neither android:lStar (API 31) nor <id name=.../>
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o -m1 ' package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
args=(-S "$RES")
[ -d src/main/assets ] && args+=(-A src/main/assets)
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml "${args[@]}" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/ping-res.apk"
# the committed src/main/java/app/ping/R.java is the app's R
rm -f "$T/generated-sources/r/app/ping/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.ping\n' \
  "$B/src/main/AndroidManifest.xml" "$T/ping-res.apk" > "$T/test-classes/com/android/tools/test_config.properties"
