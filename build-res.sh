#!/bin/bash
# Unpacks the AAR dependencies, jetifies the one that still names android.support, and lets
# Debian's aapt build R and the resource package that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/classes $T/test-classes $T/exploded $T/generated-sources/r
mkdir -p $T/classes $T/test-classes $T/generated-sources/r

unpack() { # $1 = aar dir, $2 = main|test, $3 = class output dir
    for aar in $T/$1/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$T/exploded/$2/$name
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$OLDPWD/$aar")
        rm "$aar"
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec \
                sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        fi
        jars=()
        [ -f "$dir/classes.jar" ] && jars+=("$dir/classes.jar")
        [ -d "$dir/libs" ] && jars+=("$dir"/libs/*.jar)
        for j in "${jars[@]}"; do
            [ -e "$j" ] || continue
            if [[ $name == *refresh-layout-kernel* ]]; then
                java -cp "$T/jetifier/*" build-tools/Jetify.java "$j" "$j.jetified.jar"
                j="$j.jetified.jar"
            fi
            (cd "$3" && jar xf "$OLDPWD/$j" && rm -rf META-INF/MANIFEST.MF)
        done
    done
}
unpack aar main $T/classes
unpack aar-test test $T/test-classes

res=(-S src/main/res)
pkgs=()
for dir in $T/exploded/main/*; do
    # The app takes only PictureSelector's LocalMedia, whose resources need libraries it doesn't use.
    [[ $dir == *pictureselector* ]] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=cn.zenmeno.zxbl
PROPS
