#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths,
# makes R and the resource apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for aar in "$T"/aar/*.aar; do
  dir="${aar%.aar}"
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  case "$(basename "$dir")" in androidx.test*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
done
A="$T/aar/com.android.support"
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.recyclerview:android.support.v7.cardview \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$A.design/res" -S "$A.appcompat-v7/res" -S "$A.recyclerview-v7/res" \
  -S "$A.cardview-v7/res" -S "$A.coordinatorlayout/res" -S "$A.transition/res" -S "$A.support-compat/res" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.evvorix.mhinfracare
PROPS
