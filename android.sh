#!/bin/bash
# Maven's part of an Android build: it puts no AAR on a class path and has no aapt step. This unpacks
# the AARs that copy-dependencies left in target/aar (main ones into target/classes, test-only ones into
# target/test-classes), makes R and the resource apk with Debian's aapt, and tells Robolectric where
# they are.
set -euo pipefail
t=target
res=() pkgs=()
mkdir -p $t/aar/unpacked $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for aar in $t/aar/test/*.aar; do
    name=$(basename "$aar" .aar) dir=$t/aar/unpacked/$name
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    out=$t/test-classes
    if [ -f $t/aar/main/$name.aar ]; then
        out=$t/classes
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
        if [ -d "$dir/res" ]; then
            # aapt 1 rejects <id name="x"/> in values files.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$dir/res")
        fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -J $t/generated-sources/r \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.doumiao9.jjptadmin
PROPS
