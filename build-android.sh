#!/usr/bin/env bash
# Android resource step for the plain-Maven + Robolectric build (run by exec-maven-plugin
# in generate-sources, after maven-dependency-plugin copied the AARs to target/aars/<scope>/).
#  1. installs Debian's aapt + android-framework-res (and opentracker, for the tests) if missing
#  2. unpacks each AAR; its classes.jar (+ libs/*.jar) go to target/classes (test-scope AARs,
#     e.g. androidx.test:monitor pulled in by Robolectric, go to target/test-classes)
#  3. aapt: app res + every AAR res -> one resources apk + R.java for the app and each AAR package
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
cd "$(dirname "$0")"
BASE=$PWD
T=$BASE/target
APP_PACKAGE=com.dravetor.ptorrent.pro
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ] || ! command -v opentracker >/dev/null; then
  echo "[build-android] installing aapt, android-framework-res and opentracker with apt-get"
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q aapt android-framework-res opentracker
fi

rm -rf "$T/aar" "$T/generated-sources/r" "$T/robolectric"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/robolectric"

res_args=(-S "$BASE/src/main/res")   # app first: leftmost -S wins on conflicts
packages=()
for scope_dir in "$T"/aars/*/; do
  scope=$(basename "$scope_dir")
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$scope_dir"*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/$(basename "$aar" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$dest" && jar xf "$j")
    done
    if [ "$scope" != test ]; then
      [ -d "$d/res" ] && res_args+=(-S "$d/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets")

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/robolectric/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/robolectric/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "[build-android] resources apk + R for $APP_PACKAGE:$extra"
