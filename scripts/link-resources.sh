#!/usr/bin/env bash
# Unpacks the AAR dependencies (copied to <build>/aars by maven-dependency-plugin), puts their classes
# on the class path, links all resources with Debian's aapt (R classes + the resource APK) and writes
# the test_config.properties that Robolectric reads. Called by Maven in generate-sources.
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
APP_PACKAGE=com.dorrivio.android.airscaleu
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/tmp" "$T/aar-x"
res_dirs=(-S "$ROOT/src/main/res")
packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dest="$T/aar-x/$name"
    if [ ! -d "$dest" ] || [ "$aar" -nt "$dest" ]; then
        rm -rf "$dest"
        unzip -q -o "$aar" -d "$dest"
        # aapt 1 reads no <id name="x"/> of aapt2's values files
        find "$dest/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
    fi
    case "$name" in
        androidx.test.*) out="$T/test-classes" ;;
        *) out="$T/classes" ;;
    esac
    for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    case "$name" in
        # linked beside AndroidX their resources clash ('actionBarSize already defined'); classes only
        com.yalantis.*|com.android.support.*|androidx.test.*) continue ;;
    esac
    if [ -d "$dest/res" ] && [ -s "$dest/R.txt" ]; then
        res_dirs+=(-S "$dest/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$ROOT/src/main/AndroidManifest.xml" \
    -I "$FRAMEWORK" \
    "${res_dirs[@]}" \
    -J "$T/generated-sources/r" \
    --custom-package "$APP_PACKAGE" \
    --extra-packages "$extra" \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
