#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library AARs, puts their classes on
# Maven's class paths, and has Debian's aapt build R (constant ids) and the resource package that
# Robolectric reads.
set -euo pipefail
target=$1
framework_res=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aar=$target/aar
stamp=$aar/unpacked.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$aar/main" "$aar/test" -name '*.aar' -newer "$stamp")" ]; then
    rm -rf "$aar/x"
    for scope in main test; do
        out=$target/classes
        [ $scope = test ] && out=$target/test-classes
        mkdir -p "$out"
        for f in "$aar/$scope"/*.aar; do
            [ -e "$f" ] || continue
            d=$aar/x/$scope/$(basename "$f" .aar)
            mkdir -p "$d"
            unzip -qo "$f" -d "$d"
            for j in "$d"/classes.jar "$d"/libs/*.jar; do
                [ -e "$j" ] || continue
                unzip -qo "$j" -x 'META-INF/*' -d "$out" 2>/dev/null || [ $? -eq 11 ]
            done
        done
    done
    touch "$stamp"
fi

apk=$target/resources.ap_
rdir=$target/generated-sources/r
if [ ! -f "$apk" ] || [ -n "$(find src/main/AndroidManifest.xml src/main/res src/main/assets "$stamp" -newer "$apk" 2>/dev/null)" ]; then
    args=()
    packages=()
    for d in "$aar"/x/main/*/; do
        if [ -d "$d/res" ]; then
            args+=(-S "$d/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
    extra=$(IFS=:; echo "${packages[*]}")
    rm -rf "$rdir"
    mkdir -p "$rdir"
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
        -S src/main/res "${args[@]}" -A src/main/assets --extra-packages "$extra" -J "$rdir" -F "$apk"
fi

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.telrelix.xpsexpert
PROPS
