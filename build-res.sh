#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path and compiles the app's resources together with
# the libraries' with Debian's aapt, so that the R classes that the libraries read exist, and writes
# the resource APK and the test_config.properties that Robolectric reads.
set -euo pipefail
target=$1 framework=$2
main=$target/aar/main all=$target/aar/all
for f in "$main"/*.aar "$all"/*.aar; do
  [ -d "${f%.aar}" ] || unzip -qo "$f" -d "${f%.aar}"
done
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for d in "$all"/*/; do
  name=$(basename "$d")
  dest=$target/test-classes
  [ -d "$main/$name" ] && dest=$target/classes
  for jar in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$jar" ] && { unzip -qqo "$jar" -x "META-INF/MANIFEST.MF" -d "$dest" 2>/dev/null || [ $? = 11 ]; }
  done
done
res=() pkgs=()
for d in "$main"/*/; do
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt reads ids only in the <item type="id"> form, and its Android 10 framework has no
    # android:lStar (used only when colour lists are read from XML, which Compose does not).
    sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' \
      "$d"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd:)
rm -rf "$target/generated-sources/r"/*
# Debian's aapt knows the framework of Android 10, which has no "microphone" service type yet; its
# copy of the manifest drops the attribute, while Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/AndroidManifest.xml" -S src/main/res "${res[@]}" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
# The app keeps its own R.java (src/main/java), whose ids res/values/public.xml fixes.
rm -f "$target/generated-sources/r/com/zalretro/zapis/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zalretro.zapis
PROPS
