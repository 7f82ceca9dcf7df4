#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the classes of the AARs that copy-dependencies put in
# target/aars into target/classes (test-only AARs into target/test-classes), makes R.java and the
# resource package with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res_args=()
packages=()
for aar in $(cd "$T/aars" && find . -name '*.aar' | sort); do
    scope=${aar#./}; scope=${scope%%/*}
    name=${aar#./$scope/}
    # an AAR that main code also has is unpacked once, for main
    [ "$scope" = test ] && [ -e "$T/aars/main/$name" ] && continue
    dir=$T/aar/$scope/${name%.aar}
    mkdir -p "$dir"
    unzip -q -o "$T/aars/$aar" -d "$dir"
    dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    [ "$scope" = main ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.braviren.athanmadina
EOF
