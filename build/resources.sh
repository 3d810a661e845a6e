#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that Maven copied to target/aars, makes R.java
# (the app's and each library package's) and the resource package with Debian's aapt, merges the
# AARs' classes into target/libs/aar-classes.jar, and tells Robolectric where the app is.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=$top/target
rm -rf "$out/aar" "$out/libs" "$out/generated-sources/r"
mkdir -p "$out/aar/classes" "$out/libs" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

res=()
packages=()
for aar in "$out"/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    # an empty classes.jar (support-v4's) makes unzip exit 1
    unzip -qo "$dir/classes.jar" -d "$out/aar/classes" || [ $? -eq 1 ]
done
rm -rf "$out/aar/classes/META-INF"
jar cf "$out/libs/aar-classes.jar" -C "$out/aar/classes" .

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.tallato.screenshot
EOF
