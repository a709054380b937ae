#!/usr/bin/env bash
# Builds what the Android tools would: unpacks each AAR's classes onto the class path and has
# Debian's aapt make R (for the app and each library with resources) and the resources apk
# that Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
set -e
cd target
mkdir -p classes r
res=() packages=()
for file in aar/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d classes
    [ -d "$aar/res" ] || continue
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J r -F resources.apk
