#!/usr/bin/env bash
# Android steps that Maven has no plugin for: unpacks the AARs that copy-dependencies left in
# target/aar/<main|test>, puts their classes on the class path and, for main, makes the resource
# APK and every R with Debian's aapt from src/main/res and the AARs' resources.
set -euo pipefail
mode=$1 target=$2
base=$(cd "$(dirname "$0")/.." && pwd)
classes=$target/classes
[ "$mode" = test ] && classes=$target/test-classes
mkdir -p "$classes" "$target/aar/unpacked"

for aar in "$target"/aar/"$mode"/*/*.aar; do
  dir=$target/aar/unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # Rewrites that aapt 10 needs on resources written for newer tools.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*"[[:space:]]+(name="android:)/<attr \1/g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # unzip cautions about a jar without META-INF; that is no error.
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*' 2>&1 | { grep -v '^caution: excluded' || true; }
  done
done

if [ "$mode" = main ]; then
  args=() packages=com.taldavo.sdk
  for dir in "$target"/aar/unpacked/*/; do
    [ -d "$dir/res" ] || continue
    args+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  done
  mkdir -p "$target/generated-sources/r"
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${args[@]}" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
else
  # Robolectric reads the binary resources from this file on the test class path.
  mkdir -p "$classes/com/android/tools"
  cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.taldavo.android.member
PROPS
fi
